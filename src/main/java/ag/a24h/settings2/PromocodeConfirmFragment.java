/*
 * Asks the user to confirm a promo code that has already been checked, with the check result and
 * the typed value taken from the launching intent. Accepting activates the code and replaces this
 * screen with Settings2Activity, on page 411 with the result or on page 412 with the error.
 * Declining just closes the activity.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.Base24hFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PromocodeConfirmFragment extends Base24hFragment {
    public PromocodeConfirmFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promocode_confirm, container, false);
        // With no activity or intent only the decline button is wired, so accept does nothing.
        if(getActivity()!=null && getActivity().getIntent() != null) {

            PromoKeys.PromokeysCheckResult result = (PromoKeys.PromokeysCheckResult) getActivity().getIntent().getSerializableExtra("obj");
            String value = getActivity().getIntent().getStringExtra("value");
            // Shows the server's confirmation text, or a fixed fallback when the result or its
            // text is missing.
            if (result != null && result.confirmation_text != null) {
                ((TextView) mMainView.findViewById(R.id.message)).setText( result.confirmation_text);
            } else {
                ((TextView) mMainView.findViewById(R.id.message)).setText("ошибка");
            }
            mMainView.findViewById(R.id.settings_accept).setOnClickListener((View v)-> {
                // The code is sent upper-cased, and a missing value is sent as an empty string.
                PromoKeys.active( value == null ? "": value.toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
                    @Override
                    public void onLoad(PromoKeys.PromoKeysResult data) {
                        if (getActivity() != null) {

                            Intent intent = new Intent(getActivity(), Settings2Activity.class);
                            intent.putExtra("key_id", data.promo_key.id);
                            intent.putExtra("page", 411);
                            intent.putExtra("obj", data);
                            // The next screen is started before this activity finishes, so it
                            // takes this screen's place.
                            getActivity().startActivityForResult(intent, 1);
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        // A null error leaves the screen open with no feedback.
                        if (error == null) return;
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), Settings2Activity.class);
                            intent.putExtra("page", 412);
                            intent.putExtra("message", error);
                            getActivity().startActivityForResult(intent, 1);
                            getActivity().finish();
                        }
                    }
                });
            });
        }
        mMainView.findViewById(R.id.settings_decline).setOnClickListener((View v)-> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        return mMainView;
    }
}
