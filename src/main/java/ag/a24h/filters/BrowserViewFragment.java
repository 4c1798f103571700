package ag.a24h.filters;

import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.VerticalGridPresenter;

/**
 * Grid of the items of a filter in BrowserFilterActivity: 3 columns of programmes or 5 of videos,
 * as the activity's "filter_type" extra says. BrowserFilterActivity fills its DataObjectAdapter.
 */
public class BrowserViewFragment extends VerticalGridSupportFragment {
    private static final String TAG = BrowserViewFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filterType = getActivity() == null ? null
                : getActivity().getIntent().getStringExtra(BrowserFilterActivity.FILTER_TYPE);

        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);
        gridPresenter.setShadowEnabled(false);
        // The same column counts as BrowserFilterActivity uses to find the leftmost column.
        gridPresenter.setNumberOfColumns("program".equals(filterType) ? 3 : 5);
        setGridPresenter(gridPresenter);

        setAdapter(new DataObjectAdapter(new CardGridPresenterSelector()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // hide all title components
        getTitleViewAdapter().updateComponentsVisibility(0);
    }
}
