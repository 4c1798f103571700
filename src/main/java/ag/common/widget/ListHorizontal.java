/*
 * Moves focus along a horizontal RecyclerView with the D-pad, scrolling as it goes, and hands up
 * and down moves to other views. The scroll listener sets isScroll, and key-downs are swallowed
 * while it is set. left and right find the adapter's focused object by item id and focus its
 * neighbour. When that neighbour is not bound, they scroll toward it and rerun themselves on
 * mHideHandler after 200 ms. up and down go to the nextFocus views, else to the Delegate, else to
 * a global action, and every focus change calls focus(), which retries on mFocusHandler until the
 * selected item takes focus.
 */
package ag.common.widget;

import ag.a24h.common.Common;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class ListHorizontal extends RecyclerView implements Common {
    private static final String TAG = ListHorizontal.class.getSimpleName();
    /**
     * Optional; up and down consult it only when no nextFocus id is set.
     */
    private Delegate delegate;
    /**
     * Set by a non-idle scroll state and cleared by the idle state or by the next onScrolled
     * callback, so keys are ignored only until the scroll first moves.
     */
    private boolean isScroll = false;

    /**
     * Returning true from onDown or onUp takes the move; the argument is this list's view id.
     */
    public interface Delegate {
        boolean onDown(long ID);
        boolean onUp(long ID);
    }

    @NonNull
    private final Handler mHideHandler = new Handler();

    /**
     * mUpRunnable reruns left and mDownRunnable reruns right. Both are cancelled before either is
     * posted, so at most one horizontal retry is pending.
     */
    private final Runnable mUpRunnable = () -> left();

    private final Runnable mDownRunnable = () -> right();

    public ListHorizontal(@NonNull Context context) {
        super(context);
    }
    public ListHorizontal(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ListHorizontal(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Runs on both gaining and losing focus. In that order, it restarts the focus retry,
        // reports an empty list through runAction("emptyList") and then calls the adapter's
        // clear().
        setOnFocusChangeListener((view, hasFocus) -> {
            focus();
            if (hasFocus && getAdapter() != null && ((ApiViewAdapter) getAdapter()).getFocusedObj() != null) {
                Log.i(TAG, "SelfFocus id:" + ((ApiViewAdapter) getAdapter()).getFocusedObj().getId()
                        + "Selected id:" + ((ApiViewAdapter) getAdapter()).selectID
                        );
            }

            if (getAdapter() == null || getAdapter().getItemCount() == 0) {
                GlobalVar.GlobalVars().runAction("emptyList", getId(), null);
            }

            if(getAdapter() != null)
                ((ApiViewAdapter) getAdapter()).clear();
        });

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == SCROLL_STATE_IDLE) {
                    isScroll = false;
                } else {
                    isScroll = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                isScroll = false;
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent key) {
        if(key.getAction() != KeyEvent.ACTION_DOWN){
            return super.dispatchKeyEvent(key);
        }
        if(isScroll){
            return true;
        }

        boolean result = false;
        switch (key.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // set View focus on top item
                result = up();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // set focus to down item
                result = down();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // set focus to left item
                result = left();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // set focus to right item
                result = right();
                break;

        }
        return result || super.dispatchKeyEvent(key);
    }

    /**
     * Returns false when the nextFocusDown view is missing. With no id set, it asks the delegate;
     * if the delegate declines or is absent, it fires actionMain("widgetDN") and returns false so
     * RecyclerView can still handle the key.
     */
    private boolean down(){
        int nFocusDown = getNextFocusDownId();
        if(nFocusDown > 0){
            View v = WinTools.getActivity().findViewById(nFocusDown);
            if(v != null)
                return v.requestFocus();
            return false;
        } else if(delegate != null && delegate.onDown(getId()))
                return true;

        GlobalVar.GlobalVars().actionMain("widgetDN", getId());
        return false;
    }
    /**
     * A GONE nextFocusUp view is made visible first, because a gone view cannot take focus. With
     * no id set, widgetUP fires only when a delegate exists and returns false; without a delegate
     * nothing is sent.
     */
    private boolean up(){
        int nFocusUp = getNextFocusUpId();
        if(nFocusUp > 0){
            View v = WinTools.getActivity().findViewById(nFocusUp);
            if(v != null) {
                if(v.getVisibility() == View.GONE)
                    v.setVisibility(VISIBLE);
                return v.requestFocus();
            }
        }
        else if(delegate != null) {

            if (delegate.onUp(getId()))
                return true;

            GlobalVar.GlobalVars().actionMain("widgetUP", getId());
        }

        return false;
    }

    /**
     * Moves focus to the previous item. On success it scrolls to two items before the old
     * position: from ps 5, focus goes to 4 and the list scrolls to 3. From ps 1 no scroll is made.
     */
    private boolean left(){

        if(getAdapter() == null)
            return false;
        if(((ApiViewAdapter) getAdapter()).getFocusedObj() == null)
            return false;
        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).getFocusedObj().getId());
        if(holder == null)
            return false;

        boolean result = true;
        int ps = holder.getAdapterPosition();
        if(ps > 0) {
                final JViewHolder prevHolder = (JViewHolder) findViewHolderForAdapterPosition(ps - 1);
                if (prevHolder != null) {
                    prevHolder.itemView.requestFocus();
                    if(prevHolder.itemView.requestFocus() || prevHolder.itemView.isFocused()){
                        if(ps > 1) {
                            ps -= 2;
                            smoothScrollToPosition(ps);
                        }
                    }else{
                        // Focus was refused, so only the focus request is retried after 10 ms,
                        // without scrolling.
                        new Handler().postDelayed(() -> {
                            prevHolder.itemView.requestFocus();
                        }, 10);

                        return true;
                    }

                } else {
                    // The previous item is not bound, so the list jumps to it without animation
                    // and left reruns after 200 ms.
                    mHideHandler.removeCallbacks(mUpRunnable);
                    mHideHandler.removeCallbacks(mDownRunnable);
                    mHideHandler.postDelayed(mUpRunnable, 200);

                    scrollToPosition(ps - 1);
                }

        }else {
            // At the first item, focus leaves through nextFocusLeft and the keyFunction archive
            // action fires with 22; the key is consumed either way.
            if (getNextFocusLeftId() != 0) {
                View v = WinTools.getActivity().findViewById(getNextFocusLeftId());
                if (v != null)
                    v.requestFocus();
            }
            GlobalVar.GlobalVars().actionArchive("keyFunction", 22L);
        }
        return result;
    }

    /**
     * Moves focus to the next item; a null focused object consumes the key without moving. After a
     * successful move the list scrolls one past the new item: from ps 3, focus goes to 4 and
     * scrolling targets 5.
     */
    private boolean right(){

        if(getAdapter() == null)
            return false;

        JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
        if(obj == null)
            return true;

        JViewHolder holder = (JViewHolder) findViewHolderForItemId(obj.getId());
        if(holder == null)
            return false;

        boolean result = true;
        int ps = holder.getAdapterPosition();
        if (ps + 1 < getAdapter().getItemCount()) {
            final JViewHolder nextHolder = (JViewHolder) findViewHolderForAdapterPosition(ps + 1);
            if (nextHolder != null) {
                nextHolder.itemView.requestFocus();
                if(nextHolder.itemView.isFocused()){
                    ps++;
                    smoothScrollToPosition(ps + 1);
                }else{
                    Log.i(TAG, "right!!!");
                    new Handler().postDelayed(() -> {
                        nextHolder.itemView.requestFocus();
                    }, 10);
                    return true;
                }

            } else {
                // The next item is not bound. The list scrolls two ahead, clamped to the last item
                // (ps 8 of 10 items scrolls to 9), and right reruns after 200 ms.
                if (ps + 2 < getAdapter().getItemCount())
                    smoothScrollToPosition(ps + 2);
                else
                    smoothScrollToPosition(getAdapter().getItemCount() - 1);

                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
                mHideHandler.postDelayed(mDownRunnable, 200);

            }
        } else {

            // At the last item, a nextFocusRight that points at this list keeps focus here and
            // consumes the key. Otherwise the result of focusing that view is returned, or false
            // when there is no target.
            if(getNextFocusRightId() > 0) {

                if(getNextFocusRightId() == this.getId())
                    return true;

                View v = WinTools.getActivity().findViewById(getNextFocusRightId());
                if(v != null)
                    return v.requestFocus();
            }

            result = false;
        }
        return result;
    }

    /**
     * Commands sent through Common are ignored.
     */
    @Override
    public void call(String cmd, long id, JObject par) {

    }

    /**
     * Counts focus retries. After 100 tries at 100 ms, about 10 s, reposting stops and the count
     * starts again. The no-adapter branch reposts until the view is detached.
     */
    private long nFocus = 0;
    @NonNull
    private final Handler mFocusHandler = new Handler();

    private final Runnable mFocusRunnable = this::focus;

    /**
     * Restores focus to the holder of the adapter's selectID, not the focused object, and marks it
     * with FocusType.select. It always returns true; a failure only schedules another try 100 ms
     * later.
     */
    @Override
    public boolean focus(){

        if(getAdapter() == null){
            mFocusHandler.postDelayed(mFocusRunnable, 100);
            nFocus = 0;
            return true;
        }

        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
        if(holder != null)
            if(holder.itemView.requestFocus()){
                nFocus = 0;
                holder.selectItem(FocusType.select);
                return true;
            }

        if(nFocus < 100) {
            mFocusHandler.postDelayed(mFocusRunnable, 100);
            nFocus++;
        } else
            nFocus = 0;
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends any pending focus retry before the view leaves the window.
        mFocusHandler.removeCallbacks(mFocusRunnable);
        super.onDetachedFromWindow();
    }

}
