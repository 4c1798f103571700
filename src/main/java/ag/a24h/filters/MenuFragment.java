/*
 * Builds a leanback grid with one column, no shadow and no zoom on focus, in which every item is
 * drawn by a single FilterMenuPresenter. The grid presenter is subclassed to capture the
 * VerticalGridView when its view holder is initialised. Other code can then reach the grid through
 * getVerticalGridView() once the view exists. onViewCreated hides the whole title area. Each row
 * binds either a DataView that wraps a Filter or a bare Filter and shows its name, with focus
 * colours set by the row's own listener.
 */
package ag.a24h.filters;

import ag.a24h.R;
import ag.a24h.api.models.Filter;
import ag.common.data.DataObjectAdapter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * One-column list of the sub-filters shown by FilterDialog. Its adapter is a DataObjectAdapter
 * that FilterDialog fills with Filter objects.
 */
public class MenuFragment extends VerticalGridSupportFragment {
    private static final String TAG = MenuFragment.class.getSimpleName();
    /**
     * This field is assigned only by the overridden initializeGridViewHolder, never in onCreate.
     */
    private VerticalGridView verticalGridView;

    /**
     * Null until the grid presenter has built its view holder.
     */
    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false) {
            @Override
            protected void initializeGridViewHolder(ViewHolder vh) {
                super.initializeGridViewHolder(vh);
                // The grid view exists only once the presenter builds its holder, and storing it
                // here is what makes getVerticalGridView return non-null.
                verticalGridView = vh.getGridView();
            }
        };
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setNumberOfColumns(1);
        setGridPresenter(gridPresenter);

        // One presenter instance serves every item whatever its type, so the adapter may hold only
        // Filter objects or DataViews of them; anything else fails the cast in onBindViewHolder.
        final Presenter presenter = new FilterMenuPresenter();
        setAdapter(new DataObjectAdapter(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                return presenter;
            }
        }));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // hide all title components
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    /**
     * Row of the menu: the filter name, dark on a light background while focused.
     */
    static class FilterMenuPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_filter_menu, parent, false);
            TextView name = view.findViewById(R.id.name);
            // Only focus changes recolour the row. A focused row gets a #eeeeee background and
            // #212121 text, an unfocused one a transparent background and translucent #aaeeeeee
            // text. Until the first change, the layout's own colours show.
            view.setOnFocusChangeListener((v, hasFocus) -> {
                v.setBackgroundColor(hasFocus ? Color.parseColor("#eeeeee") : Color.TRANSPARENT);
                name.setTextColor(Color.parseColor(hasFocus ? "#212121" : "#aaeeeeee"));
            });
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            // A DataView is unwrapped through its object field, while a bare Filter is cast
            // directly.
            Filter filter = item instanceof DataObjectAdapter.DataView
                    ? (Filter) ((DataObjectAdapter.DataView) item).object : (Filter) item;
            ((TextView) viewHolder.view.findViewById(R.id.name)).setText(filter.name);
        }

        /**
         * Nothing needs releasing here, because the focus listener is attached to the reused view
         * in onCreateViewHolder and not to the bound item.
         */
        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }
}
