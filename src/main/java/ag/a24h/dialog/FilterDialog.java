/*
 * Shows a filter's child filters in a grid fragment at a scaled 1280x720 size, with the filter's
 * name and icon as a header. setFilter and setPosition must be called before the first show,
 * because onCreate reads both. Grid focus and clicks are posted through GlobalVar as
 * "filter_focus" and "click_focus" with the item's index, and onEvent uses "filter_focus" to
 * toggle the scroll scrims. Keys are held while the grid scrolls, and left closes the dialog only
 * after its first second on screen.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.a24h.common.EventsActivity;
import ag.a24h.filters.MenuFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

public class FilterDialog extends EventDialog {
    private static final String TAG = "FilterDialog";

    private MenuFragment verticalGridSupportFragment;

    private Filter filter;
    /**
     * Milliseconds of the last show() call; the left-key guard in dispatchKeyEvent measures from
     * it.
     */
    protected long showStart = 0;
    private int position;

    public FilterDialog(EventsActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_filter);
        Log.i(TAG, "create");

        ImageView icon = findViewById(R.id.icon);

        if (getWindow() != null) {
            final int w = 1280;
            int h = 720;
            getWindow().setLayout(GlobalVar.scaleVal(w), GlobalVar.scaleVal(h));
            getWindow().getAttributes().windowAnimations = R.style.MenuDialogTheme;
            getWindow().setBackgroundDrawableResource(R.color.transparent);
        }

        // The icon comes from the parent filter when there is one, so every child of a parent
        // shows the parent's image.
        if (filter != null) {
            ((TextView) findViewById(R.id.menuTitle)).setText(filter.name);

            String iconUrl = GlobalVar.GlobalVars().app().staticDomain();
            Filter parent = Filter.parent(filter.getId());
            // Example: filter 42 with parent 7 loads staticDomain + "api/icon/filter/7-w.png"; a
            // filter with no parent uses its own id.
            iconUrl += "api/icon/filter/" + (parent == null? filter : parent).getId() + "-w.png";
            Picasso.get().load(iconUrl)
                    .into(icon);

        }


        // The grid is found in the owning activity's fragment manager, not the dialog's, and all
        // grid setup is skipped if it is not found.
        verticalGridSupportFragment = (MenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.gridList);
        if (verticalGridSupportFragment != null) {
            DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
            adapter.setData(filter.filters);

            verticalGridSupportFragment.setSelectedPosition(position);
            // Both listeners send the index from getPosition, which is -1 when the item is not in
            // filter.filters.
            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                GlobalVar.GlobalVars().action("filter_focus", getPosition(item), (Filter) item);
            });
            verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                GlobalVar.GlobalVars().action("click_focus", getPosition(item), (Filter) item);
            });
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the owner activity reports itself blocked, every key-down is consumed and nothing
        // else runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getOwnerActivity() instanceof EventsActivity) {
                if (((EventsActivity) getOwnerActivity()).getIsBlocked()) return true;
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            // The same event is re-posted every 5 ms until the grid is idle, and each attempt is
            // consumed meanwhile.
            if (verticalGridSupportFragment.getVerticalGridView() != null
                    && verticalGridSupportFragment.getVerticalGridView().getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                // Retry the key once the grid has stopped scrolling
                new Handler()
                        .postDelayed(() -> dispatchKeyEvent(event), 5);
                return true;
            }
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    GlobalVar.GlobalVars().action("click_focus_right", 0);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // A left press within 1000 ms of show() is swallowed without closing; after
                    // that it cancels. Left is consumed either way.
                    if ((System.currentTimeMillis() - showStart) > 1000) {
                        cancel();
                    }
                    return true;
            }
        }
        // Key-up events and all other key-downs get the normal dialog handling.
        if (super.dispatchKeyEvent(event)) return true;
        return false;
    }

    /**
     * Matches by reference, not equals. If nothing matches, ix ends equal to the length and -1 is
     * returned; the third element gives 2.
     */
    private int getPosition(Object o) {
        int ix = 0;
        for (Filter filter: filter.filters) {
            if (filter == o) {
                break;
            }
            ix++;
        }
        return ix < filter.filters.length ? ix : -1;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void show() {
        showStart = System.currentTimeMillis();
        Metrics.event("filter_dialog", 0);
        super.show();
    }

    @Override
    protected void onEvent(String action, long data, Intent intent) {
        super.onEvent(action, data, intent);
        if ("filter_focus".equals(action)) {
            // Scrims show only for more than 12 filters. With 20 filters, index 3 hides the top
            // scrim and shows the bottom one (3 < 14); index 15 shows the top and hides the
            // bottom.
            if (filter.filters.length > 12) {
                findViewById(R.id.scrim_up).setVisibility(data > 5 ? View.VISIBLE : View.GONE);
                findViewById(R.id.scrim_down).setVisibility(data < filter.filters.length - 6 ? View.VISIBLE : View.GONE);
            } else {
                findViewById(R.id.scrim_up).setVisibility(View.GONE);
                findViewById(R.id.scrim_down).setVisibility(View.GONE);
            }
        }
    }
}
