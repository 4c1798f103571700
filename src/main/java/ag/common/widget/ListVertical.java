/*
 * A RecyclerView for D-pad navigation that moves focus one row at a time through an
 * ApiViewAdapter, tracking the current row by the adapter's selectID instead of the RecyclerView's
 * own focus search. dispatchKeyEvent sends key-down presses on up and down to up() and down(),
 * which find the holder of selectID, focus the neighbouring holder, store its id back into
 * selectID and scroll so that the next neighbour is laid out; left and right jump to the views
 * named by the nextFocus ids. When a target holder is not bound yet or cannot take focus, the move
 * is retried on a Handler a few milliseconds later, and the nn counter caps these retries. Moves
 * that find no holder, or that pass the first or last row, go to the nextFocus ids or to the
 * listDelegate callbacks. focus() likewise retries every 100 ms until the selected row can be
 * refocused.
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

import androidx.recyclerview.widget.RecyclerView;

/**
 * обвертка для listview
 */
public class ListVertical extends RecyclerView  implements Common, View.OnFocusChangeListener {
    private static final String TAG = ListVertical.class.getSimpleName();


    /**
     * Callbacks for moves that leave the list; each returns whether the key was consumed, and
     * up(), down() and dispatchKeyEvent return that value directly.
     */
    public interface listDelegate {
        boolean onUp();
        boolean onLeft();
        boolean onRight();
        boolean onDown();
    }
    private listDelegate delegate;


    public void setOnDelegate(listDelegate delegate){
        this.delegate = delegate;
    }


    /**
     * Number of 100 ms retries focus() has made so far; it is reset to 0 on success, when there is
     * no adapter, and after the tenth retry, so a later call starts counting afresh.
     */
    private long nFocus = 0;
    private final Handler mFocusHandler = new Handler();
    /**
     * A single Runnable instance wrapping focus(), so that onDetachedFromWindow can remove exactly
     * what was posted.
     */
    private final Runnable mFocusRunnable = this::focus;


    /**
     * Posts the deferred up/down retries; both runnables are removed before reposting, so repeated
     * presses do not pile up queued retries.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * Retries up() with one more than the depth stored in the nn field, so the retry cap keeps
     * counting across deferred calls.
     */
    private final Runnable mUpRunnable = new Runnable() {
        @Override
        public void run() {
            up(nn+1);
        }
    };

    /**
     * Same as mUpRunnable, but continues the down() retry count.
     */
    private final Runnable mDownRunnable = new Runnable() {
        @Override
        public void run() {
            down(nn+1);
        }
    };



    public ListVertical(Context context){
        super(context);
    }

    public ListVertical(Context context, AttributeSet attrs){
        this(context,attrs, 0);
    }

    public ListVertical(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        // The listener fires on both gain and loss of focus; it reports 'focusList' or 'emptyList'
        // through GlobalVar, chosen only by whether the adapter has items, not by the focus flag.
        setOnFocusChangeListener((view, b) -> {
            Log.i(TAG, "SelfFocus:"+b);
            if( getAdapter()!=null && getAdapter().getItemCount()!=0)
                GlobalVar.GlobalVars().runAction("focusList", getId(), null);
            else
                GlobalVar.GlobalVars().runAction("emptyList", getId(), null);
        });
    }



    /**
     * сбросить выбор элементов списка
     */
    private void clearSelect(){
        // Only attached children are visited, so holders scrolled out of view are not touched
        // here; children that are not JViewHolder are skipped.
        for( int i=0; i<this.getChildCount(); i++){
            RecyclerView.ViewHolder h = this.getChildViewHolder( this.getChildAt(i) );
            if( h instanceof JViewHolder ) {
                if (h.itemView.isSelected())
                    h.itemView.setSelected(false);
                ((JViewHolder) h).focus(false);
            }
        }
    }





    /**
     * востановить положение на выбранный элемент после смены активности
     */
    @Override
    public boolean focus(){
        // Without an adapter no row can be looked up, so focus() reschedules itself every 100 ms
        // with nFocus kept at 0; these retries are not counted.
        if( getAdapter()==null ) {
            mFocusHandler.postDelayed(mFocusRunnable, 100);
            nFocus = 0;
            return true;
        }

        Log.i(TAG, "focus:"+((ApiViewAdapter)getAdapter()).selectID+" nFocus:"+nFocus);

        // findViewHolderForItemId returns null when the row with selectID is not currently laid
        // out, which leads to the counted retry below.
        JViewHolder h = (JViewHolder) findViewHolderForItemId( ((ApiViewAdapter)getAdapter()).selectID );
        if( h!=null && h.itemView.requestFocus() ){
            // выбрать последний идентифицированый элемент
            nFocus = 0;
            h.selectItem(FocusType.select);
            return true;
        }

        // Example: if the row never appears, calls with nFocus 0 through 9 each post one more
        // attempt, so focus() runs at most 11 times over about one second before nFocus returns to
        // 0.
        if( nFocus<10 ) {
            mFocusHandler.postDelayed(mFocusRunnable, 100);
            nFocus++;
        } else
            nFocus = 0;
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops any pending focus retry so that it does not run against a detached view.
        mFocusHandler.removeCallbacks(mFocusRunnable);
        super.onDetachedFromWindow();
    }





    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up events go straight to the default handling; all custom navigation runs on
        // key-down.
        if( event.getAction() != KeyEvent.ACTION_DOWN )
            return super.dispatchKeyEvent(event);

        boolean res = false;
        switch (event.getKeyCode()){
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // A down press clears disableKey; while that flag is set, an up press is swallowed
                // without moving.
                disableKey = false;
                res = down(0);
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if( disableKey )
                    return true;

                res = up(0);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // к правому контролу
                int p = getNextFocusRightId();
                // A positive nextFocusRight id takes priority over the delegate, and the key is
                // consumed even if that view is not found in the activity.
                if( p>0 ){
                    View obj = WinTools.getActivity().findViewById(p);
                    if( obj!=null )
                        obj.requestFocus();
                    return true;
                }
                if( delegate!=null )
                    return this.delegate.onRight();
                break;


            case KeyEvent.KEYCODE_DPAD_LEFT:
                // к левому контролу
                p = getNextFocusLeftId();
                if( p>0){
                    // When the left target is the list itself, the press is consumed without
                    // moving; otherwise a GONE target is made visible first, because a GONE view
                    // cannot take focus.
                    if( p!=this.getId() ) {
                        View obj = WinTools.getActivity().findViewById(getNextFocusLeftId());
                        if (obj.getVisibility() == View.GONE)
                            obj.setVisibility(View.VISIBLE);
                        obj.requestFocus();
                    }
                    return true;
                }

                if( delegate!=null )
                    return this.delegate.onLeft();
                break;


            default:
                break;
        }

        // Up or down presses that up()/down() did not consume, and all other keys, fall back to
        // RecyclerView's default handling.
        return res || super.dispatchKeyEvent(event);
    }



    /**
     * Retry depth of the latest up()/down() call, read by mUpRunnable and mDownRunnable so that
     * the count continues.
     */
    private int nn = 0;

    /**
     * рекурсивный переход вверх
     * @param nn - число рекурсий
     */
    private boolean up(int nn ){
        if( getAdapter()==null )
            return false;

        // nn starts at 0 and grows by one for each deferred retry, so at most eleven attempts run
        // before the move gives up with false.
        if( nn>10 )
            return false;
        this.nn = nn;

        JViewHolder h = (JViewHolder)findViewHolderForItemId( ((ApiViewAdapter)getAdapter()).selectID );
        // When no holder exists for selectID, because nothing is selected or the row is off
        // screen, the move goes to the delegate.
        if( h==null ){
            if( delegate!=null )
                return this.delegate.onUp();
            return false;
        }

        // The position comes from the adapter's id-to-position lookup; the holder one row above is
        // then requested.
        int position = (int)((ApiViewAdapter)getAdapter()).getPositionId(h.getItemId());
        Log.i(TAG, "position:"+position);
        if( position>0 ){
            position -= 1;
            h = (JViewHolder)findViewHolderForAdapterPosition(position);
            if( h!=null ) {
                this.clearSelect();
                // requestFocus can return false while a freshly bound row is still being drawn,
                // and isFocused covers a row that already holds focus; selectID moves to the new
                // row only in these cases.
                if( h.itemView.requestFocus() || h.itemView.isFocused() ) { // в некоторых случаях недорисовка
                    ((ApiViewAdapter) getAdapter()).selectID = h.getItemId();
                }else{
                    // пока не прорисовалось, может еще не быть фокуса
                    Handler handler = new Handler();
                    // Retries in 10 ms with the count raised, and returns true so the key counts
                    // as handled in the meantime.
                    handler.postDelayed(() -> up(nn+1), 10);

                    return true;
                }

                // Scrolls one row above the new item so that the next row up is laid out before
                // the following press; for example, focusing position 3 scrolls to 2, and position
                // 0 stays at 0.
                int _nn = position-1;
                if( _nn<0 )
                    _nn = 0;




                scrollToPosition(_nn);
                Log.i(TAG, "position: scrollPos "+_nn);

            } else{
                // The row above is not laid out: scroll to it and retry through mUpRunnable after
                // 10 ms, once layout has had a chance to bind it.
                Log.i(TAG, "position: ------------null");
                scrollToPosition(position);
                mHideHandler.removeCallbacks(mUpRunnable);
                mHideHandler.removeCallbacks(mDownRunnable);
                mHideHandler.postDelayed(mUpRunnable, 10);
            }

            return true;
        }else {
            // On the first row, a nextFocusUp id other than the list's own moves focus there; any
            // positive id consumes the press.
            if( getNextFocusUpId()>0 ) {
                int p = getNextFocusUpId();
                if (p - this.getId() != 0) {
                    View obj = WinTools.getActivity().findViewById(p);
                    if( obj!=null )
                        obj.requestFocus();
                }
                return true;
            }

        }


        // к верхнему контролу
        if( this.delegate!=null )
            return this.delegate.onUp();
        return false;
    }

    private boolean disableKey = false;

    /**
     * Mirrors up() for the next row, except that the position comes from the holder's adapter
     * position and a missing next holder only scrolls, without scheduling a retry.
     */
    private boolean down(int nn){
        if( nn>10 )
            return false;
        this.nn = nn;

        if( getAdapter()!=null  ) {
            JViewHolder h = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
            if( h==null ){
                if( delegate!=null )
                    return this.delegate.onDown();
                return false;
            }


            int position = h.getAdapterPosition();
            Log.i(TAG, "down position:" + position);
            position += 1;
            // Example: with 5 items and the selection at 3, position 4 is tried; with the
            // selection at 4, position 5 fails this check and the nextFocusDown branch runs.
            if (position < getAdapter().getItemCount()) {
                h = (JViewHolder) findViewHolderForAdapterPosition(position);
                if (h != null) {
                    this.clearSelect();
                    // Exceptions from focusing are only logged, and the scroll below still runs.
                    try {
                        boolean res = h.itemView.requestFocus();
                        Log.i(TAG, "Scroll:" + position + " res:" + res);
                        if (!res && !h.itemView.isFocused() ) {
                            // пока не прорисовалось, может еще не быть фокуса
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                down(nn+1);
                            }, 10);
                            return true;
                        }
                        ((ApiViewAdapter) getAdapter()).selectID = h.getItemId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Scrolls one row past the new item, clamped to the last index, so that the
                    // next row down is bound before the following press; for example, focusing
                    // position 4 of 5 items clamps 5 to 4.
                    int _nn = position + 1;
                    if (_nn < 0)
                        _nn = 0;
                    if (_nn >= getAdapter().getItemCount())
                        _nn = getAdapter().getItemCount() - 1;

                    scrollToPosition(_nn);
                    Log.i(TAG, "position: scrollPos "+_nn);
                } else {
                    // The next row is not laid out: scroll to it, clamped to the last index, and
                    // drop pending retries.
                    int p = position;
                    if (p >= getAdapter().getItemCount() - 1)
                        p = getAdapter().getItemCount() - 1;
                    scrollToPosition(p);
                    mHideHandler.removeCallbacks(mUpRunnable);
                    mHideHandler.removeCallbacks(mDownRunnable);
                }

                return true;
            }else {
                // On the last row, a nextFocusDown id other than the list's own takes focus; any
                // positive id consumes the key, and otherwise false lets the default handler run.
                if( getNextFocusDownId()>0 ) {
                    if( getNextFocusDownId()!=this.getId() ) {
                        int p = getNextFocusDownId();
                        View obj = WinTools.getActivity().findViewById(p);
                        if( obj!=null )
                            obj.requestFocus();
                    }
                    return true;
                }


                return false;
            }

        }


        // к нижнему контролу
        if( this.delegate!=null )
            return this.delegate.onDown();
        // Without an adapter the delegate decides; if there is no delegate either, the key is
        // reported as handled.
        return true;
    }



    /**
     * Commands routed here through Common are ignored.
     */
    @Override
    public void call(String command, long nID, JObject obj) {
    }


    /**
     * When the list gains focus, focus passes to the row of the adapter's focused object if that
     * row is laid out; losing focus does nothing.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        if( b ) {
            ApiViewAdapter adapter = (ApiViewAdapter) this.getAdapter();
            if (adapter == null)
                return;

            JViewHolder h = (JViewHolder) findViewHolderForItemId(adapter.getFocusedObj().getId());
            if( h!=null )
                h.itemView.requestFocus();
        }
    }



}
