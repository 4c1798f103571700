/*
 * A RecyclerView base that adds focus-by-item-id and scroll retries for D-pad lists. selectItem
 * finds the view holder for a stable item id and focuses it; if the item is not laid out yet, it
 * scrolls to the item's position and tries again every 10 ms. A successful selection stamps
 * lastTime and clears dispatchKeyEvent, and subclasses read lastTime to ignore keys that arrive
 * right after it.
 */
package ag.a24h.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class CustomRecycler extends RecyclerView {
    private static final String TAG = VerticalList.class.getSimpleName();
    final boolean autoScroll = true;

    final ListDelegate listDelegate = null;
    /**
     * Time in milliseconds of the last successful selection or handled key; HorizontalList drops
     * keys within 50 ms of it.
     */
    long lastTime = 0;
    final int dyScroll = 1;
    boolean dispatchKeyEvent = false;

    public CustomRecycler(Context context) {
        super(context);
    }

    public CustomRecycler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecycler(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void selectItem(long id) {
        // findViewHolderForItemId only finds holders when the adapter has stable ids.
        Log.i(TAG, "]]]]                 ScheduleAdapter:id:" + id);
        selectItem(id, 0);
    }

    private void selectItem(long id, int i) {
        // Gives at most 101 attempts, about one second at 10 ms apart, before giving up silently.
        if (i > 100) {
            return;
        }
        Log.i(TAG, "selectItem:" + id);
        ViewHolder holder = findViewHolderForItemId(id);
        if (holder != null) {
            Log.i(TAG, "selectItem Ok");

            // Being already focused counts as success, so repeated selections of the same item
            // stop at once.
            if (holder.itemView.isFocused()) {
                dispatchKeyEvent = false;
                lastTime = System.currentTimeMillis();
                Log.i(TAG, "selectItem isFocused");
                return;
            }
            if (holder.itemView.requestFocus()) {
                dispatchKeyEvent = false;
                lastTime = System.currentTimeMillis();
                Log.i(TAG, "selectItem requestFocus");

                return;
            }
        }
        // Linear search over all item ids; if the id is not in the adapter nothing scrolls, but
        // retries go on until the limit.
        if (getAdapter() != null) {
            for (int j = 0; j < getAdapter().getItemCount(); j++) {
                if (getAdapter().getItemId(j) == id) {
                    scroll(j);
                    break;
                }
            }
        }
        int findId = i;
        new Handler().postDelayed(() -> selectItem(id, findId + 1), 10);
    }

    private void scroll(int position) {
        // Re-checks every 2 ms, up to 101 times, and scrolls again until a holder exists at that
        // position.
        scrollToPosition(position);
        new Handler().postDelayed(() -> scrollFix(position, 0), 10);
    }

    private void scrollFix(int position, int a) {
        if (a > 100) return;
        ViewHolder selectedView = findViewHolderForAdapterPosition(position);
        if (selectedView != null) {
            return;
        }
        scrollToPosition(position);
        new Handler().postDelayed(() -> scrollFix(position, a + 1), 2);
    }

}
