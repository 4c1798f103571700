/*
 * Shows why a promo code was rejected, using the Message from the launching intent's "message"
 * extra, and closes the activity when OK is pressed.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.Base24hFragment;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PromocodeFailFragment extends Base24hFragment {
    public PromocodeFailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An OutOfMemoryError during inflation or setup is caught and printed, and whatever
        // mMainView holds at that point is returned.
        try {
            mMainView = inflater.inflate(R.layout.fragment_promocode_faild, container, false);
            if (getActivity() != null) {
                Message message = (Message) getActivity().getIntent().getSerializableExtra("message");
                // Falls back to a fixed text when the message or its error is absent.
                if (message != null && message.error != null) {
                    ((TextView) mMainView.findViewById(R.id.message)).setText(message.error.message);
                } else {
                    ((TextView) mMainView.findViewById(R.id.message)).setText("ошибка");
                }

                mMainView.findViewById(R.id.settings_ok).setOnClickListener((View v) -> {
                    Metrics.event("click_exit;", 0);
                    if (getActivity() == null) return;
                    getActivity().finish();
                });
            }
        } catch (OutOfMemoryError e) {

            e.printStackTrace();
        }
        return mMainView;
    }
}
