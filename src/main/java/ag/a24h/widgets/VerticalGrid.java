/*
 * Hosts a single-column Leanback grid whose rows are drawn by presenters chosen per item type.
 * onCreate installs a DataObjectAdapter backed by CardPresenterSelector, which maps each item's
 * simple class name (or that of the object a DataView wraps) to one of four EPG presenters and
 * caches it. When the grid's view holder is initialized, the inner presenter stores the
 * VerticalGridView in the fragment so callers can reach it.
 */
package ag.a24h.widgets;

import ag.a24h.widgets.presenter.EpgCategoriesPresenter;
import ag.a24h.widgets.presenter.EpgChannelPresenter;
import ag.a24h.widgets.presenter.EpgDayPresenter;
import ag.a24h.widgets.presenter.SchedulePresenter;
import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

import java.util.HashMap;

public class VerticalGrid extends VerticalGridSupportFragment {
    private static final String TAG = "VerticalGrid";
    /**
     * Set in CustomGridPresenter.initializeGridViewHolder, so it stays null until the grid view
     * holder has been created.
     */
    private VerticalGridView verticalGridView;

    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setupFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // hide all title components
        getTitleViewAdapter().updateComponentsVisibility(0);
    }

    /**
     * Turns off row shadows and limits the grid to one column, so the grid behaves as a vertical
     * list.
     */
    private void setupFragment() {

        CustomGridPresenter gridPresenter = new CustomGridPresenter();

        setAdapter(new DataObjectAdapter(new CardPresenterSelector()));

        gridPresenter.setShadowEnabled(false);
        setGridPresenter(gridPresenter);

        gridPresenter.setNumberOfColumns(1);
    }

    class CustomGridPresenter extends VerticalGridPresenter {
        CustomGridPresenter() {
            // No zoom on focus and no focus dimmer; focus coloring is done by the row presenters
            // themselves.
            super(FocusHighlight.ZOOM_FACTOR_NONE, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
            verticalGridView = vh.getGridView();
            // A zero move duration makes repositioned rows jump into place instead of animating;
            // the null check covers a grid whose item animator was removed.
            if( verticalGridView.getItemAnimator() != null)
                verticalGridView.getItemAnimator().setMoveDuration(0);
        }
    }

    /**
     * Picks a presenter by the item's class name and caches it.
     */
    static class CardPresenterSelector extends PresenterSelector {
        private static final String TAG = "CardPresenterSelector";
        /**
         * Static, so every selector instance shares one presenter per class name, and a single
         * presenter object serves all items of that type.
         */
        private final static HashMap<String,Presenter> presenters = new HashMap<>();

        @Override
        public Presenter getPresenter(Object item) {
            if (item == null) {
                Log.i(TAG, "getPresenter:null");
                return null;
            }

            Presenter presenter = null;
            String name = item.getClass().getSimpleName();
            // A DataView wraps the real model, so the presenter is chosen and kept by the wrapped
            // object's class.
            if(name.equals("DataView"))
                name = ((DataObjectAdapter.DataView)item).object.getClass().getSimpleName();
            presenter = presenters.get( name );

            // For a name outside the four cases the switch leaves presenter null; that null is
            // stored and returned, and the switch runs again on the next lookup.
            if(presenter == null){
                switch (name) {
                    case "Channel":
                        presenter = new EpgChannelPresenter();
                        break;
                    case "Categorie":
                        presenter = new EpgCategoriesPresenter();
                        break;
                    case "Schedule":
                        presenter = new SchedulePresenter();
                        break;
                    case "DayArchive":
                        presenter = new EpgDayPresenter();
                        break;
                    default:
                        break;
                }
                presenters.put(name, presenter);
            }
            return presenter;
        }
    }
}
