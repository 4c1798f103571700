/*
 * Shows a parent video filter, found by the id in the filter extra, with its image as background
 * and its child filters in a horizontal list. Clicking a child remembers it and opens
 * BrowserFilterActivity for it. On each resume restoreSelect tries to put focus back on the
 * remembered child.
 */
package ag.a24h;

import ag.a24h.api.models.Filter;
import ag.a24h.common.EventsActivity;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.v4.holders.FilterHolder;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.squareup.picasso.Picasso;

public class VodActivity extends EventsActivity {
    private static final String TAG = ag.a24h.v4.vod.VodActivity.class.getSimpleName();

    private ApiViewAdapter mFilterAdapter;
    private ListHorizontal mFilterView;

    private Filter parent = null;
    private Filter selectFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v4_vod_filter);

        // A missing extra gives 0, which goes to both the metrics page and Filter.get.
        long page = getIntent().getLongExtra("filter", 0L);

        Metrics.page ( "video_main", page );

        parent = Filter.get(page);
        // For an unknown filter the list and adapter stay null; restoreSelect still returns early,
        // because selectFilter stays null.
        if(parent == null) return;

        // The image is requested at 1280x720 scaled by GlobalVar.scaleVal, passed as w and h query
        // parameters.
        String imgUrl = parent.image + "?w=" + GlobalVar.scaleVal(1280) + "&h=" + GlobalVar.scaleVal(720);
        Log.i(TAG, "parent.image:" + imgUrl );
        Picasso.get().load( imgUrl).into((ImageView) findViewById(R.id.mainImage));
        mFilterView = findViewById(R.id.filterList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager( this,LinearLayoutManager.HORIZONTAL, false);
        mFilterView.setLayoutManager(mLayoutManager);
        selectFilter = null;
        mFilterAdapter =  new ApiViewAdapter<>(parent.filters, (v, tag, action) -> {
            if(action != FocusType.click) return;
            Log.i(TAG, "selectFilter:" + tag.getId());
            selectFilter = (Filter)tag;
            start((Filter)tag);
        }, FilterHolder.class, parent.filters[0].getId(), true );
        mFilterView.setAdapter(mFilterAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume nothing has been selected yet, so restoreSelect returns at once.
        new Handler().postDelayed(() -> {restoreSelect(0);}, 100);
    }

    /**
     * Tries to focus the selected filter's item, retrying every 100 ms while its holder is missing
     * or focus is not taken, and stops after attempt 10, giving at most eleven tries.
     */
    private void restoreSelect(int attempt) {
        if(selectFilter == null) return;
        if(attempt > 10) return;
        Log.i(TAG, "restoreSelect:" + selectFilter.getId() );
        // This list's adapter is made the shared active adapter before focusing.
        ApiViewAdapter.activeAdapter = mFilterAdapter;
        JViewHolder holder = (JViewHolder)mFilterView.findViewHolderForItemId( selectFilter.getId() );
        if(holder == null || (!holder.itemView.requestFocus() && !holder.itemView.isFocused()))
            new Handler().postDelayed(() -> {restoreSelect(attempt + 1);}, 100);

    }

    private void start(Filter filter) {
        Intent i = new Intent(this, BrowserFilterActivity.class);
        i.putExtra("filter_id", parent.getId());
        // Both puts use the key filter_id, so the value the started activity reads is the clicked
        // filter's id.
        i.putExtra("filter_id", filter.getId());
        i.putExtra("filter_type", "video");
        // When that screen closes, onResume runs and refocuses the clicked filter.
        startActivityForResult(i, 0);
    }
}
