/*
 * Draws a filter card with its name, an optional picture and a focus border, reports focus and
 * click as Metrics events, and opens the filter through HomeAtvFragment.self on click. The event
 * names carry the item's position and row only when the item arrives wrapped in a DataView. Every
 * bind replaces the focus and click listeners, so they always refer to the filter bound at that
 * moment.
 */
package ag.a24h.home.presenter;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.a24h.home.HomeAtvFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

/**
 * Представление фильтра (подборки): картинка и название, по нажатию открывается фильтр
 */
public class FilterPresenter extends Presenter {
    private static final String TAG = "FilterPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_filter_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final Object item) {
        // Either a DataView from a home row (it carries position and row for metrics) or a bare
        // Filter, which leaves the id part empty.
        final Filter filter;
        String id = "";
        if (item instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView itemView = (DataObjectAdapter.DataView) item;
            filter = (Filter) itemView.object;
            // The position is shown shifted by one. Position 2 in row 1 gives "_3_1_", so a focus
            // is reported as "promo_filter_3_1_focus", while a bare Filter gives
            // "promo_filterfocus".
            id = "_" + (itemView.position + 1) + "_" + itemView.row + "_";
        } else
            filter = (Filter) item;
        final String event_id = id;

        TextView name = (TextView) holder.view.findViewById(R.id.name);
        name.setText(filter.name);

        ImageView image = (ImageView) holder.view.findViewById(R.id.image);
        if (filter.image != null && !filter.image.isEmpty()) {
            // The width and height in the query come from scaleVal(235) and scaleVal(132), so the
            // picture is requested at the screen's scale.
            String url = filter.image + "?w=" + GlobalVar.scaleVal(235) + "&h=" + GlobalVar.scaleVal(132);
            Log.i(TAG, "filter img:" + url);
            try {
                Picasso.get().load(url).into(image);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else image.setImageDrawable(null);

        holder.view.setOnFocusChangeListener((View v, boolean has) -> {
            holder.view.findViewById(R.id.border).setVisibility(has ? View.VISIBLE : View.GONE);
            name.setSelected(has);
            if (has)
                Metrics.event("promo_filter" + event_id + "focus", filter.getId());
        });
        // The listener fires only on later focus changes, so the border is set here from the
        // current focus; a view bound while focused shows it at once.
        holder.view.findViewById(R.id.border).setVisibility(holder.view.isFocused() ? View.VISIBLE : View.GONE);

        holder.view.setOnClickListener(v -> {
            Metrics.event("promo_filter" + event_id + "click", filter.getId());
            // HomeAtvFragment.self is a static field and has to be set when the card is clicked.
            HomeAtvFragment.self.showFilter(filter.getId());
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Nothing to clean up
    }
}
