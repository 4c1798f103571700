/*
 * Shows the result of a promo-code activation. It reads the PromoKeysResult stored under "obj" in
 * the hosting activity's intent and displays its description. A fixed error text is shown instead
 * when the result or its description is missing, and the OK button logs a metrics event and closes
 * the activity.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.Base24hFragment;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PromocodeOkFragment extends Base24hFragment {

    @Override
    public void onCreate( Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promocode_ok, container, false);
        init();

        // With no attached activity, the view keeps its layout text and the OK button gets no
        // listener.
        if (getActivity() != null) {
            PromoKeys.PromoKeysResult obj;
            obj = (PromoKeys.PromoKeysResult) getActivity().getIntent().getSerializableExtra("obj");
            if (obj == null || obj.description == null) {
                ((TextView)mMainView.findViewById(R.id.message)).setText("ошибка");
            }
            else {
                ((TextView)mMainView.findViewById(R.id.message)).setText((obj.description));
            }

            mMainView.findViewById(R.id.settings_ok).setOnClickListener(v -> {
                Metrics.event("click_exit;", 0L);
                // The activity is checked again because the click may come after the fragment is
                // detached.
                if(getActivity() != null)
                    getActivity().finish();
            });
        }
        return mMainView;
    }

}
