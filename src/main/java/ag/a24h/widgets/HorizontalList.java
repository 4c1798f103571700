/*
 * A horizontal or grid list that replaces default D-pad handling to move focus in steps and keep
 * the target visible. Keys are dropped while a scroll animation runs or within 50 ms of the last
 * handled move. In a GridLayoutManager, pos % span is treated as the row inside a column: UP and
 * DOWN move one position within the column, while LEFT and RIGHT jump by the span count and
 * smooth-scroll through Scroll, which retries until the target is laid out. Handled keys stamp
 * lastTime; others go to RecyclerView's own handling.
 */
package ag.a24h.widgets;

import ag.common.tools.GlobalVar;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalList extends CustomRecycler {
    private static final String TAG = HorizontalList.class.getSimpleName();
    /**
     * True whenever the scroll state is not idle, as set by the listener added in init; while
     * true, all keys are swallowed.
     */
    private boolean isScroll = false;

    public HorizontalList(Context context) {
        super(context);
        init();
    }

    public HorizontalList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Span count minus one for grid layouts, refreshed on each key; it stays 0 for other layouts,
     * so LEFT and RIGHT then step by one item.
     */
    private int checkPS = 0;

    private void init() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                isScroll = newState != RecyclerView.SCROLL_STATE_IDLE;
            }

        });
    }

    private void mainScroll(int dxy) {
        // Waits 10 ms, then scrolls by dxy pixels unless the focused item is the first one.
        if (findFocus() == null) {
            return;
        }
        final ViewHolder holder = findContainingViewHolder(findFocus());
        if (holder == null) {
            return;
        }
        new Handler().postDelayed(() -> {
            if (holder.getAdapterPosition() == 0) {
                scrollBy(0, 0);
            } else {
                scrollBy(dxy, 0);
            }
        }, 10);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallowing keys mid-animation keeps focus from racing ahead of the visible items.
        if (isScroll) {
            return true;
        }

        if (System.currentTimeMillis() - lastTime < 50) {
            return true;
        }
        boolean result = false;
        // With focus outside any item the holder is null and the key goes straight to the default
        // handling.
        ViewHolder holder = findContainingViewHolder(findFocus());
        int grid = 0;
        if (holder != null) {
            if (getLayoutManager() instanceof GridLayoutManager) {
                checkPS = ((GridLayoutManager) getLayoutManager()).getSpanCount() - 1;
                grid = ((GridLayoutManager) getLayoutManager()).getSpanCount();
            }
            Log.i(TAG, "view holder:" + holder.getAdapterPosition());
            int pos = holder.getAdapterPosition();
            if (getAdapter() == null) {
                return super.dispatchKeyEvent(event);
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Only in grids and not in the top row: the default move runs, then focus
                        // is forced onto pos - 1 by id and the key counts as handled.
                        if (grid > 1) {
                            if (pos % grid > 0) {
                                result = super.dispatchKeyEvent(event);
                                selectItem(getAdapter().getItemId(pos - 1));
                                Log.i(TAG, "pos % span: " + pos % grid + " span: " + grid + " res:" + result);
                                result = true;
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Not in the bottom row: focus moves to pos + 1 at once and is requested
                        // again 10 ms later.
                        if (grid > 1 && (pos + 1) % grid != 0) {
                            long nextId = getAdapter().getItemId(pos + 1);
                            Log.i(TAG, "KEYCODE_DPAD_DOWN:" + grid + " pos:" + pos + " id:" + nextId);
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                selectItem(nextId);
                            }
                            new Handler().postDelayed(() -> selectItem(nextId), 10);
                            result = true;
                        }
                        break;
                }
            }

            boolean update = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Beyond the first column, the target is one column back, clamped to 0:
                        // with span 3, pos 4 gives target 1.
                        if (holder.getAdapterPosition() > checkPS) {
                            int target = holder.getAdapterPosition() - (checkPS + 1);
                            if (target < 0) target = 0;
                            // The key is consumed when the target is not laid out or falls below
                            // checkPS - 1; otherwise the default focus search moves it.
                            if (findViewHolderForLayoutPosition(target) == null || target < checkPS - 1)
                                update = true;
                            Scroll(target, 0);
                        }
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // In the first column, the key is consumed, keeping focus in the list,
                            // unless a delegate's onLeft returns false.
                            if (holder.getAdapterPosition() <= checkPS) {
                                if (!update && (listDelegate != null && !listDelegate.onLeft()))
                                    update = false;
                                else
                                    update = true;
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:

                        if (holder.getAdapterPosition() < getAdapter().getItemCount() - 1) {
                            // One column ahead, capped at the item count; Scroll later clamps it
                            // to the last index.
                            int target = holder.getAdapterPosition() + (checkPS + 1);
                            if (target > getAdapter().getItemCount())
                                target = getAdapter().getItemCount();

                            Log.i(TAG, "position:" + holder.getAdapterPosition() + " next :" + target);
                            if (findViewHolderForLayoutPosition(target) == null) {
                                update = true;

                            } else {
                                // Near the end, such as 10 items, span 3, pos 5 giving target 8
                                // and 2 + 8 >= 10, focus jumps to the last item and the key is
                                // consumed.
                                if (checkPS + target >= getAdapter().getItemCount()) {
                                    update = true;
                                    if (getAdapter() != null) {
                                        final ViewHolder item = findViewHolderForAdapterPosition(getAdapter().getItemCount() - 1);
                                        if (item != null) {
                                            item.itemView.requestFocus();
                                        }
                                    }
                                }
                            }

                            Scroll(target, 0);
                        }
                        // On the last item, with no delegate and nothing flagged yet, the key is
                        // left to the default handling; a delegate's onRight returning true
                        // consumes it.
                        if (holder.getAdapterPosition() + 1 == getAdapter().getItemCount()) {
                            if (!update && (listDelegate == null || !listDelegate.onRight()))
                                update = false;
                            else
                                update = true;
                        }
                        break;
                }
                if (update) {
                    result = true;
                }
            }
        }

        if (result) {
            lastTime = System.currentTimeMillis();
        }
        // Unhandled keys return whatever the default RecyclerView handling returns.
        if (!result && !super.dispatchKeyEvent(event)) {
            return false;
        }
        return true;
    }

    private void scrollMainForward() {
        // Half of the scaled 110-unit step, forward or backward.
        mainScroll(GlobalVar.scaleVal(110) / 2);
    }

    private void scrollMainBackward() {
        mainScroll(-GlobalVar.scaleVal(110) / 2);
    }

    private void scrollToStart(final ViewHolder holder) {
        if (holder.getAdapterPosition() == 0) {
            scrollBy(0, 0);
        }
    }

    private void Scroll(int target, int i) {
        // Empty or missing adapters are ignored; the target is clamped to 0 through count - 1.
        if (getAdapter() == null) return;
        if (getAdapter().getItemCount() == 0) return;

        if (i > 100) {
            return;
        }
        if (target < 0) {
            target = 0;
        }

        if (target > getAdapter().getItemCount() - 1) {
            target = getAdapter().getItemCount() - 1;
        }
        Log.i(TAG, "scroll to:" + target + " count:" + getAdapter().getItemCount());

        // The smooth scroll restarts every 100 ms, up to 101 times, until a holder exists at the
        // target.
        smoothScrollToPosition(target);
        ViewHolder selectedView = findViewHolderForAdapterPosition(target);
        if (selectedView == null) {
            int targ = target;
            new Handler().postDelayed(() -> Scroll(targ, i + 1), 100);
        }
    }

}
