/*
 * Turns D-pad key presses on a RecyclerView into cell-by-cell focus moves across a grid whose
 * column count comes from its GridLayoutManager. dispatchKeyEvent sends each key-down to up, down,
 * left or right. Each of these finds the holder of the adapter's focused object by item id, works
 * out the neighbour's adapter position from the column count, and requests focus on it. When a row
 * neighbour is not bound yet, the method scrolls toward it and reposts itself on mHideHandler. A
 * refused requestFocus is retried after 10 ms, and moves past the grid's edge go to the views
 * named by the nextFocus ids.
 */
package ag.common.widget;

import ag.a24h.common.Common;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class Grid extends RecyclerView implements Common, View.OnFocusChangeListener {
    private static final String TAG = Grid.class.getSimpleName();
    /**
     * Column count for the row and column arithmetic in the key handlers. For example, with 4
     * columns position 9 is in column 9 % 4 = 1 and the cell above it is 5. Only setLayoutManager
     * updates it, and only when a GridLayoutManager is passed.
     */
    private int nCollCount = 0;

    /**
     * Runs the delayed focus retries and the row-move retries. up and down cancel each other's
     * pending runnable here, so only the latest direction is retried.
     */
    private final Handler mHideHandler = new Handler();

    public Grid(@NonNull Context context) {
        super(context);
        setOnFocusChangeListener(this);
    }
    public Grid(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public Grid(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnFocusChangeListener(this);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if(layout instanceof GridLayoutManager){
            nCollCount = ((GridLayoutManager)layout).getSpanCount();
        }
    }

    /**
     * Retries focus() every 300 ms while it returns false, which happens only when the focused
     * object's holder is bound but refuses focus.
     */
    private void focusCurrent(){
        if(!focus()) {
            mHideHandler.postDelayed(mFocusMainRunnable, 300);
        }
    }

    /**
     * focus removes this runnable before reposting it, so repeated calls keep a single pending
     * retry.
     */
    private final Runnable mFocusMainRunnable = () -> focusCurrent();

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending focus retry before the view leaves the window.
        mHideHandler.removeCallbacks(mFocusMainRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Moves focus to the holder of the adapter's focused object. If that item is not bound, it
     * logs, schedules another try in 200 ms and still returns true. With an adapter of any other
     * type nothing happens and true is returned.
     */
    @Override
    public boolean focus(){

        if(getAdapter() instanceof ApiViewAdapter) {
            JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).getFocusedObj().getId());
            if (holder != null)
                return holder.itemView.requestFocus();

            Log.i(TAG, "Focus:" + ((ApiViewAdapter) getAdapter()).getFocusedObj().getId());
            mHideHandler.removeCallbacks(mFocusMainRunnable);
            mHideHandler.postDelayed(mFocusMainRunnable, 200);
        }
        return true;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent key) {
        // Only key-down events are handled here; every other action goes straight to RecyclerView.
        if(key.getAction() != KeyEvent.ACTION_DOWN){
            return super.dispatchKeyEvent(key);
        }
        boolean result = false;
        switch (key. getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                result = up();
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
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
        // A handler that returns false lets RecyclerView's default focus search process the key
        // too.
        return result || super.dispatchKeyEvent(key);
    }


    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Vertical flings are slowed to a tenth, so 5000 px/s becomes 500; horizontal velocity is
        // unchanged.
        return super.fling(velocityX, (int) (velocityY * 0.1));
    }

    /**
     * Moves focus one cell left within the row. In the first column (position 8 with 4 columns
     * gives 8 % 4 = 0) it focuses the nextFocusLeft view and returns false, so the key still
     * reaches RecyclerView. In any other column it returns true.
     */
    private boolean left(){
        if(getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;

        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).getFocusedObj().getId());
        if(holder == null)
            return false;

        boolean result = false;
        int ps = holder.getAdapterPosition();
        if(ps % nCollCount == 0){
            if(getNextFocusLeftId() != 0) {
                View v = WinTools.getActivity().findViewById(getNextFocusLeftId());
                if(v != null)
                    v.requestFocus();
            }
        }else {
            result = true;
            if(ps > 0) {
                final JViewHolder prevHolder = (JViewHolder) findViewHolderForAdapterPosition(ps - 1);
                if (prevHolder != null) {
                    prevHolder.itemView.requestFocus();
                    // requestFocus can fail while the neighbour is still being laid out. It is
                    // retried once after 10 ms.
                    if(!prevHolder.itemView.isFocused()) {
                        new Handler().postDelayed(() -> prevHolder.itemView.requestFocus(), 10);
                    }
                }
            }else{
                GlobalVar.GlobalVars().actionArchive("keyFunction", 22L);
            }
        }
        return result;
    }

    /**
     * Mirrors left for the last column: position 7 with 4 columns gives 7 % 4 = 3, so focus jumps
     * to the nextFocusRight view, and the key is consumed only if that view took focus. A null
     * focused object consumes the key without moving.
     */
    private boolean right() {
        if (getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;
        JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
        if(obj == null)
            return true;
        JViewHolder holder = (JViewHolder) findViewHolderForItemId(obj.getId());
        if (holder == null)
            return false;

        boolean result = false;
        int ps = holder.getAdapterPosition();
        if (((ps % nCollCount) == (nCollCount - 1))) {

            int nFocusRight = getNextFocusRightId();
            if (nFocusRight > 0) {
                View v = WinTools.getActivity().findViewById(nFocusRight);
                if (v != null && v.requestFocus()) {
                    result = true;
                }
            }

        }else{
            result = true;
            // The last item of a partly filled final row has no right neighbour, so focus goes to
            // the nextFocusDown view while the key is still consumed.
            if (ps + 1 < getAdapter().getItemCount()) {
                final JViewHolder nextHolder = (JViewHolder) findViewHolderForAdapterPosition(ps + 1);
                if (nextHolder != null) {
                    nextHolder.itemView.requestFocus();
                    if(!nextHolder.itemView.isFocused()) {
                        new Handler().postDelayed(() -> nextHolder.itemView.requestFocus(), 10);
                    }
                }
            }else{

                if (getNextFocusDownId() > 0) {
                    View v = WinTools.getActivity().findViewById(getNextFocusDownId());
                    if (v != null) {
                        v.requestFocus();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Moves focus one row up, for example from position 9 to 5 with 4 columns. Every path after
     * the adapter and holder checks returns true, so the key is consumed even when the top row
     * hands focus to nextFocusUp.
     */
    private boolean up() {
        if (getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;
        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).getFocusedObj().getId());
        if (holder == null)
            return false;

        int ps = holder.getAdapterPosition();
        Log.i(TAG, "up:" + ps);


        if(ps - nCollCount >= 0) {
            final JViewHolder aboveHolder = (JViewHolder) findViewHolderForAdapterPosition(ps - nCollCount);
            if (aboveHolder != null) {

                boolean rf = aboveHolder.itemView.requestFocus();
                // The holder exists but cannot take focus yet, so the whole up move is rerun after
                // 10 ms instead of scrolling now.
                if(!rf && !aboveHolder.itemView.isFocused()){
                    new Handler().postDelayed(() -> {
                        up();
                    }, 10);
                    return true;
                }

                aboveHolder.focus(true);
                Log.i(TAG, "rf:" + rf);
                // Scroll target for the row above. For ps 9 with 4 columns, scrollTarget is 6. When focus
                // succeeded and scrollTarget is more than 4, another row is taken off, giving 2.
                int scrollTarget = ps - nCollCount + 1;
                if (scrollTarget < 0)
                    scrollTarget = 0;
                if (rf) {
                    if (scrollTarget > nCollCount)
                        scrollTarget = scrollTarget - nCollCount;
                    smoothScrollToPosition(scrollTarget);
                } else {
                    smoothScrollToPosition(scrollTarget);
                }
            } else {
                // The row above is not bound. Any pending up or down retry is cancelled, the list
                // scrolls toward the target, and up reruns after 50 ms, when the scroll may have
                // bound the holder.
                Log.i(TAG, "up!:" + (ps + nCollCount));
                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
                mHideHandler.postDelayed(mUpRunnable, 50);
                smoothScrollToPosition(ps - nCollCount);
            }

        } else {
            // In the top row, where ps is below nCollCount, focus leaves the grid through
            // nextFocusUp.
            if(getNextFocusUpId() != 0) {
                View v = WinTools.getActivity().findViewById(getNextFocusUpId());
                if(v != null)
                    v.requestFocus();
            }
        }
        return true;
    }

    private final Runnable mUpRunnable = () -> up();

    private final Runnable mDownRunnable = () -> down();

    /**
     * Moves focus one row down when ps + nCollCount is a valid position. With 4 columns and 20
     * items, ps 17 gives 21, so that last row instead focuses the nextFocusDown view, found from
     * the root view, and returns that view's requestFocus result.
     */
    private boolean down(){

        if (getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;

        JObject obj = ((ApiViewAdapter) getAdapter()).getFocusedObj();
        if(obj == null)
            return true;
        JViewHolder holder = (JViewHolder) findViewHolderForItemId(obj.getId());

        if(holder == null)
            return false;

        int ps = holder.getAdapterPosition();
        Log.i(TAG,"down:" + ps);
        if((ps + nCollCount) < getAdapter().getItemCount()) {
            if ((ps + nCollCount) >= getAdapter().getItemCount()) {
                ps = (getAdapter().getItemCount() - nCollCount) - 1;
                if (ps < 0)
                    ps = 0;
                smoothScrollToPosition(ps);
            } else if ((ps + nCollCount) < getAdapter().getItemCount()) {
                final JViewHolder belowHolder = (JViewHolder) findViewHolderForAdapterPosition(ps + nCollCount);
                if (belowHolder != null) {
                    boolean rf = belowHolder.itemView.requestFocus();
                    if(!rf && !belowHolder.itemView.isFocused()){
                        Log.i(TAG, "right!!!");
                        new Handler().postDelayed(() -> down(), 10);
                        return true;
                    }

                    // The scroll target is one before the cell below: ps 2 with 4 columns scrolls
                    // to 5 while focus goes to 6.
                    ps = ps + nCollCount - 1;
                    if (ps >= getAdapter().getItemCount())
                        ps = getAdapter().getItemCount() - 1;
                    smoothScrollToPosition(ps);
                    Log.i(TAG, "smoothScrollToPosition1:" + ps);

                    belowHolder.focus(true);
                } else {
                    // getAdapterPosition is negative when the holder has no adapter position; the
                    // key is then consumed without moving.
                    if(ps < 0) return true;
                    Log.i(TAG, "smoothScrollToPosition2:" + (ps + nCollCount) + " ps:" + ps + " nCollCount:" + nCollCount);

                    // Same retry as in up: scroll the cell below into range and rerun down after
                    // 50 ms.
                    mHideHandler.removeCallbacks(mUpRunnable);
                    mHideHandler.removeCallbacks(mDownRunnable);
                    mHideHandler.postDelayed(mDownRunnable, 50);

                    smoothScrollToPosition(ps + nCollCount);
                }
            }

        }else {
            if (getNextFocusDownId() != 0) {
                View v = getRootView().findViewById(getNextFocusDownId());
                if (v != null)
                    return v.requestFocus();
            }
        }

        return true;
    }

    /**
     * Commands sent through Common are ignored by this widget.
     */
    @Override
    public void call(String cmd, long id, JObject par) {

    }

    /**
     * Gaining focus while there are no items reports "empty" with this view's id through
     * actionMain.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if(hasFocus
                && (getAdapter() == null || getAdapter().getItemCount() == 0)
        )
            GlobalVar.GlobalVars().actionMain("empty", getId());
    }

}
