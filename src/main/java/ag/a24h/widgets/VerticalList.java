/*
 * Routes D-pad keys so that up and down move focus one row at a time, and keys at the list's edges
 * go to listDelegate. The inherited dispatchKeyEvent flag marks a key in progress. It is set when
 * handling starts, and every key arriving while it is set is swallowed. resetDispatchKeyEvent
 * clears it once the move ends or the key is passed on. Delayed Handler posts retry the work while
 * the list is still scrolling or the target row is not laid out.
 */
package ag.a24h.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalList extends CustomRecycler {
    private static final String TAG = VerticalList.class.getSimpleName();

    public VerticalList(Context context) {
        super(context);
    }

    public VerticalList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the flag from an earlier key is still set, the new key is dropped, so at most one
        // move is in flight.
        if( dispatchKeyEvent) return true;
        if( findFocus() == null) return true; // all keys пока не получим фокус

        // пока родитель скрыт, все клавиши поглощаем
        if( ((View)getParent()).getVisibility() == View.GONE ) return true;

        dispatchKeyEvent = true;

        return dispatchKeyEventInternal( event );
    }

    private boolean dispatchKeyEventInternal( final KeyEvent event ){
        final RecyclerView.ViewHolder current = findContainingViewHolder( findFocus() );
        boolean consumed = false;

        if( current != null ) {
            // Only ACTION_DOWN moves focus; other actions clear the flag and take the default
            // path.
            if( event.getAction() != KeyEvent.ACTION_DOWN){
                resetDispatchKeyEvent();
                return super.dispatchKeyEvent(event);
            }

            // While the list is still moving, the same event is replayed every 5 ms until it
            // settles. True is returned now and the flag stays set, so other keys are dropped
            // meanwhile.
            if( getScrollState() != SCROLL_STATE_IDLE ) {
                new Handler().postDelayed( () -> dispatchKeyEventInternal( event ), 5 );
                return true;
            }

            Object object = current.itemView.getTag();
            String tag = (object instanceof String) ? (String) object : "--";
            int n = current.getAdapterPosition();
            Log.i(TAG, ">>>>ScheduleAdapter  adapterPosition>:" + n + " id:" + getId() + " tag:" + tag +" scroll y:"+ getVerticalScrollbarPosition());

            // Default focus search gets the key first; the code below handles edges and explicit
            // scrolling only when it declines.
            if( super.dispatchKeyEvent( event ) ) {
                Log.i(TAG, "ScheduleAdapter:dispatchKeyEvent tag:" + tag);
                resetDispatchKeyEvent();
                return true;
            }

            switch( event.getKeyCode() ) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // On the first row UP is offered to listDelegate.onUp; otherwise the list
                    // scrolls to the previous row, e.g. from adapter position 3 to 2.
                    if(n == 0) {
                        if( listDelegate != null && listDelegate.onUp() )
                            consumed = true;
                        resetDispatchKeyEvent();
                    } else {
                        Log.i(TAG, "UP position:"+n + " dyScroll:1");
                        consumed = scroll( n - 1, n - 1, 0 );
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if( getAdapter() == null)
                        break;

                    // On the last row, e.g. position 9 of 10 items, DOWN goes to
                    // listDelegate.onDown instead of scrolling.
                    if( n + 1 == getAdapter().getItemCount() ){
                        if( listDelegate != null && listDelegate.onDown() )
                            consumed = true;
                        resetDispatchKeyEvent();
                    } else
                        consumed = scroll( n + 1, n + 1, 0 );
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if( listDelegate != null && listDelegate.onLeft() )
                        consumed = true;
                    resetDispatchKeyEvent();
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if( listDelegate != null && listDelegate.onRight() )
                        consumed = true;
                    resetDispatchKeyEvent();
                    break;

            }
        }
        else {
            switch( event.getKeyCode() ) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    consumed = true;
                    resetDispatchKeyEvent();
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    consumed = true;
                    resetDispatchKeyEvent();
                    break;
            }
        }

        // A consumed key stores its time in lastTime and leaves the flag as its branch set it; an
        // unconsumed key clears the flag and falls through to default handling.
        if( consumed )
            lastTime = System.currentTimeMillis();
        else
            resetDispatchKeyEvent();

        return consumed || super.dispatchKeyEvent(event);
    }

    /**
     * Smooth-scrolls to position, clamped to the adapter range. If that row has no view holder
     * yet, it retries every 10 ms, with n counting attempts, and gives up after 100 retries, about
     * a second. Returns true while a retry is pending and false once the holder exists, after
     * which the caller passes the key on.
     */
    private boolean scroll( int position, final int pos, final int n ) {
        Log.i(TAG, "scroll:"+position+" n:"+n);

        if( n > 100 ) {
            resetDispatchKeyEvent();
            return false;
        }

        if( position < 0) position = 0;

        if( getAdapter() == null) {
            resetDispatchKeyEvent();
            return false;
        }

        if( position >= getAdapter().getItemCount() )
            position = getAdapter().getItemCount() - 1;

        // Only reached with an empty adapter, where the clamp yields -1.
        if( position < 0 )
            return true;

        Log.i(TAG, "scroll:"+position + " fixedScroll:false");

        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
        if(  holder == null) {
            // item not laid out yet: keep scrolling and retry
            smoothScrollToPosition( position );
            final int fixed = position;
            new Handler().postDelayed( () -> scroll( fixed, pos, n + 1 ), 10 );
            return true;
        } else {
            smoothScrollToPosition( position );
            resetDispatchKeyEvent();
            return false;
        }
    }

    private void resetDispatchKeyEvent() {
        dispatchKeyEvent = false;
    }
}
