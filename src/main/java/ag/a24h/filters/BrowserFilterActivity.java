/*
 * Shows a grid of programs or videos for one filter, with a FilterDialog menu listing the filter's
 * sub-filters. onCreate resolves the filter and the selected part from intent extras, starts
 * loading the part and opens the menu. Focusing a menu entry sends "filter_focus" to call(), which
 * reloads through load(). load() waits one second, fetches page 1, and then loadNext() appends
 * later pages while the same filter stays current. The shared list, current and position fields
 * tie the loaders, the grid and key handling together, and grid selection and clicks are broadcast
 * as "select_object" and "click_object" events.
 */
package ag.a24h.filters;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.FilterDialog;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class BrowserFilterActivity extends EventsActivity {


    /**
     * Filter whose children fill the menu; in the leaf case in onCreate this becomes the parent of
     * the intent's filter.
     */
    private Filter filter;
    private Filter parent;
    BrowserViewFragment browserViewFragment;
    private View loader;

    private TextView mTitle;
    private FilterDialog filterDialog;

    /**
     * Filter whose items are shown or loading; async callbacks compare against its id to drop
     * results for a filter the user has already left.
     */
    Filter current;
    private static final String TAG = BrowserFilterActivity.class.getSimpleName();
    /**
     * Adapter index of the selected grid item, kept by the selection listener and used by
     * dispatchKeyEvent to detect the first column.
     */
    private int position = 0;

    private final Handler handler = new Handler();
    /**
     * Pending delayed page-1 load, kept so a newer load() or onDestroy can cancel it.
     */
    private Runnable startLoad;
    /**
     * Items of every page loaded so far for current; it starts empty so loadNext's concatenation
     * works on the first append.
     */
    DataObject[] list = {};
    public static final String PARENT_ID = "filter_id";
    public static final String FILTER_ID = "filter_id";
    public static final String FILTER_SUB_ID = "filter_sub_id";
    public static final String FILTER_TYPE = "filter_type";
    String filterType;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser_filter);
        browserViewFragment = (BrowserViewFragment) getSupportFragmentManager().findFragmentById(R.id.grid);

        mTitle = (TextView) findViewById(R.id.select_genre);
        loader = findViewById(R.id.pbGridLoading);

        // PARENT_ID and FILTER_ID share the key "filter_id", so this reads the same extra that
        // onActivityResult reports.
        long id = getIntent().getLongExtra(PARENT_ID, 0);
        this.filterType = getIntent().getStringExtra(FILTER_TYPE);
        Metrics.page("browser_filter_" + this.filterType, id );
        Log.i(TAG, "filterType:" + filterType);
        filter = Filter.get(id);
        // An unknown id leaves nothing to show, so the activity closes before any view state
        // depends on filter.
        if (filter == null) {
            finish();
            return;
        }
        parent = Filter.parent(filter.getId());

        long part_id = getIntent().getLongExtra(FILTER_SUB_ID, 0);

        // The default index 1 pairs with the default part filters[1]; a single sub-filter is index 0.
        int pos = 1;
        Filter part;
        if (this.filter.filters != null && this.filter.filters.length != 0) {
            pos = Math.min(pos, this.filter.filters.length - 1);
            part = this.filter.filters[pos];
        } else
            part = this.filter;

        // A filter with no children but with a parent is a leaf. It becomes the selected part,
        // and its parent becomes the filter whose children fill the menu.
        if ((this.filter.filters == null || this.filter.filters.length == 0) && parent != null){
            part_id = filter.id;
            this.filter= parent;
        }


        // An explicit or leaf-derived part replaces the default, and its index among the menu's
        // children becomes the dialog position; if it is not among them, pos keeps its earlier
        // value.
        if (part_id != 0) {
            part = Filter.get(part_id);
            if (part != null) {
                if (this.filter.filters != null) {
                    int p = 0;
                    for (Filter par : this.filter.filters) {
                        if (par.getId() == part.getId()) {
                            pos = p;
                            break;
                        }
                        p++;
                    }
                }
            }
        }

        // load() sets current at once, and selectGenre() reads current, so this order matters; the
        // fetch itself starts a second later.
        load(part);
        selectGenre();

        filterDialog = new FilterDialog(this);
        filterDialog.setFilter(this.filter);
        filterDialog.setPosition(pos);

        // Cancelling the menu leaves the screen entirely.
        filterDialog.setOnCancelListener((e) -> finish());
        browserViewFragment.setOnItemViewSelectedListener(
                (itemViewHolder, item, rowViewHolder, row) -> {
                    if (item == null)
                        return;

                    DataObjectAdapter objectAdapter = (DataObjectAdapter) browserViewFragment.getAdapter();
                    DataObject o = (DataObject)item;
                    // The adapter resolves the item's index by id; dispatchKeyEvent relies on this
                    // index.
                    position = objectAdapter.getPosition(o.getId());
                    this.action("select_object", 0, o );
                }
        );
        browserViewFragment.setOnItemViewClickedListener(
                (itemViewHolder, itemObject, rowViewHolder, row) -> {
                    // open product info
                    DataObject o = (DataObject)itemObject;
                    this.action("click_object", o.getId(), o );
                }
        );
        this.showMenu();
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        long id = getIntent().getLongExtra(FILTER_ID, 0);
        Metrics.back("browser_filter_" + this.filterType, String.valueOf(id) );
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While showList swaps the adapter data, key-downs are swallowed; key-ups still pass
        // through.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getIsBlocked())
                return true;
        }
        boolean handled = false;

        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ){
            // Programs are laid out in 3 columns, other items in 5. An index divisible by the
            // column count is in the first column, so Left opens the menu there instead of moving.
            // With 5 columns, index 10 gives 10 % 5 = 0 and opens the menu, while index 7 gives 2
            // and moves normally.
            int nColumn = 5;
            if (filterType.equals("program"))
               nColumn = 3;

            if (position % nColumn == 0) {
                showMenu();
                handled = true;
            }
        }

        // Returns true when the menu was opened or the superclass consumed the key.
        if (!handled && !super.dispatchKeyEvent(event))
            return false;
        return true;
    }

    @Override
    public void onBackPressed() {

        // Back with the menu open takes the default path; from the grid it reopens the menu
        // instead of leaving.
        if (filterDialog.isShowing())
            super.onBackPressed();
        else
            this.showMenu();
    }


    @Override
    public void onPostResume() {
        super.onPostResume();

    }

    @Override
    public void onDestroy() {
        // Drops the pending startLoad posted to this handler so it cannot start a fetch after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void showMenu(){
        runOnUiThread(() -> showMenuStart());
    }
    private void showMenuStart(){
        // A RuntimeException or OutOfMemoryError from showing the dialog is printed and swallowed
        // rather than propagated.
        try {
            if (!filterDialog.isShowing())
                filterDialog.show();
        } catch (RuntimeException | OutOfMemoryError e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the title from outer to inner: parent, filter, current. Parent "Movies", filter
     * "Genres" and current "Drama" give "Movies — Genres — Drama". The parent is skipped when it
     * is the same object as filter.
     */
    private void selectGenre(){

        String txt = current.name;
        if (this.filter != null) {
            txt = filter.name+" — " + txt;
            if (this.parent != null && this.parent != this.filter)
                    txt = parent.name+" — " + txt;
        }

        mTitle.setText(txt);
    }


    @Override
    public void call(String event, long id, @Nullable JObject obj) {
        switch (event){
            case "click_focus_right":
                // The menu closes only when there are items for focus to move to.
                if (list != null && list.length != 0 )
                    filterDialog.dismiss();
                break;
            case "filter_focus":
                load((Filter)obj);
                break;
        }
    }


    private void load(Filter filter ){

        // Refocusing the entry already shown does nothing.
        if (this.current != null && this.current.getId() == filter.getId())
            return;
        if (loader.getVisibility() != View.VISIBLE)
            loader.setVisibility(View.VISIBLE);
        // Moving through the menu quickly cancels each earlier fetch before its one-second delay
        // ends, so only the last focused filter is requested, while the title and current change
        // at once.
        handler.removeCallbacks(startLoad);
        this.current = filter;
        selectGenre();

        startLoad = () ->{
            this.current = filter;
            filter.load(this.filterType, 1, new DataObject.Loader() {
                @Override
                public void onLoad(DataObject[] list) {
                    // A response for a filter that is no longer current is ignored.
                    if (current.getId() != filter.getId())
                        return;
                    loader.setVisibility(View.GONE);
                    Metrics.event("filter_view", current.getId() );
                    // The array is cast to the element type that matches filterType.
                    if (filterType.equals("program"))
                        BrowserFilterActivity.this.list = (Program[])list;
                    else
                        BrowserFilterActivity.this.list = (Video[])list;
                    showList();

                    findViewById(R.id.emptyText).setVisibility(BrowserFilterActivity.this.list.length == 0 ? View.VISIBLE : View.GONE );

                    // Page 2 follows half a second after page 1, through loadNext.
                    new Handler().postDelayed( () -> loadNext(2, filter), 500);


                    if ( BrowserFilterActivity.this.list.length > 0 )
                        browserViewFragment.setSelectedPosition(0);
                }

                @Override
                public void onError(int code, Message error) {
                    loader.setVisibility(View.GONE);
                    GlobalVar.GlobalVars().error(error, 2);
                }
            } );
        };
        handler.postDelayed( startLoad, 1000);

    }

    final void showList(){
        runOnUiThread(
                () ->{

                    if (list != null) {
                        // Blocking input while setData replaces the adapter contents makes
                        // dispatchKeyEvent swallow key-downs in the meantime.
                        this.setIsBlocked(true);
                        ((DataObjectAdapter) browserViewFragment.getAdapter()).setData(list);
                        this.setIsBlocked(false);
                    }
                }
        );
    }

    final void loadNext(int page, Filter filter) {

        // Stops the page chain once the user has moved to another filter.
        if (filter.getId() != this.current.getId())
            return;

        filter.load(filterType, page, new DataObject.Loader() {
            @Override
            public void onLoad(DataObject[] list) {
                if (filter.getId() != BrowserFilterActivity.this.current.getId())
                    return;

                // Appends the new page after the existing items in a fresh array; 21 items held
                // plus 21 loaded give 42.
                DataObject[] p = new DataObject[BrowserFilterActivity.this.list.length + list.length];
                System.arraycopy(BrowserFilterActivity.this.list, 0, p, 0, BrowserFilterActivity.this.list.length);
                System.arraycopy(list, 0, p, BrowserFilterActivity.this.list.length, list.length);
                BrowserFilterActivity.this.list = p;
                showList();
                Log.i(TAG, "load page:"+ page +" length:" + list.length );

                // Only a page of exactly 21 items triggers the next request, and any other size
                // ends the chain. The delay grows by 200 ms per page: after page 2 the next
                // request goes out at once, after page 3 after 200 ms, and after page 4 after 400
                // ms.
                if ( list.length == 21 )
                    new Handler().postDelayed(
                        () ->  loadNext( page + 1, filter), (page-2)*200
                    );
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2);
            }
        } );
    }
}
