/*
 * Shows search results as a two-column leanback grid of cards, with every title bar component
 * hidden. onCreate installs a DataObjectAdapter that draws cards through CardPresenterSelector,
 * along with a customized grid presenter. That presenter stretches the grid to fill the fragment
 * and resets its gravity and spacing each time the grid is bound.
 */
package ag.a24h.search;

import ag.a24h.home.CardPresenterSelector;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

public class SearchViewFragment extends VerticalGridSupportFragment {
    private final static String TAG = "SearchViewFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFragment();
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hide all title components
        getTitleViewAdapter().updateComponentsVisibility(0);
    }


    private void setupFragment() {
        VerticalGridPresenter gridPresenter = new CustomGridPresenter();
        ObjectAdapter adapter = new DataObjectAdapter(new CardPresenterSelector());
        setAdapter(adapter);
        // Shadows are off and child foregrounds are kept, so cards draw without leanback's default
        // shadow.
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setKeepChildForeground(true);
        setGridPresenter(gridPresenter);
        gridPresenter.setNumberOfColumns(2);
    }

    class CustomGridPresenter extends VerticalGridPresenter {
        CustomGridPresenter() {
            // A zoom factor of 0 is leanback's FocusHighlight.ZOOM_FACTOR_NONE, and false turns
            // off the focus dimmer, so cards neither grow nor dim when focused.
            super(0, false);
        }

        @Override
        protected void initializeGridViewHolder(ViewHolder vh) {
            super.initializeGridViewHolder(vh);
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
            super.onBindViewHolder(holder, item);
            VerticalGridView gridView = ((ViewHolder) holder).getGridView();
            // This presenter binds the whole grid rather than single cards, so these settings
            // apply to the grid view itself and are reapplied on every bind.
            gridView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            gridView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            gridView.setGravity(Gravity.LEFT);
            gridView.setFocusDrawingOrderEnabled(false);
            // Vertical spacing is passed through GlobalVar.scaleVal, while the horizontal 30 is
            // used as raw pixels.
            gridView.setVerticalSpacing(GlobalVar.scaleVal(12));
            gridView.setHorizontalSpacing(30);
        }
    }
}
