/*
 * Shows or hides the loading spinner on "pbLoading" events: value 0 sets it to GONE and any other
 * value to VISIBLE.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class LoaderFragment extends Base24hFragment {

    private static final String TAG = LoaderFragment.class.getSimpleName();
    private ProgressBar pbLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_loader, container, false);

        pbLoading = (ProgressBar) mMainView.findViewById(R.id.pbMainLoading);
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        if ("pbLoading".equals(event)) {
            Log.i(TAG, "pbLoading:" + value);
            // Skips the update when the fragment has no activity to run on.
            if (getActivity() == null) return;
            // The change runs through runOnUiThread, so the event can be raised from a thread
            // other than the UI thread.
            getActivity().runOnUiThread(() -> {
                pbLoading.setVisibility(value == 0 ? View.GONE : View.VISIBLE);
            });
        }
    }
}
