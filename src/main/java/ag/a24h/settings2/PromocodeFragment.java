/*
 * Takes a promo code typed on an on-screen keyboard, shows it in upper case, and sends it to
 * PromoKeys when Next is pressed. Key input arrives as "inputKey" events carrying a KeyView and
 * edits the shared value field, which the check and activation callbacks later read. If the check
 * asks for confirmation, Settings2Activity opens on page 401; otherwise the code is activated here
 * and page 411 opens on success or 412 on error. Whenever a page opens, the current activity is
 * finished.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.KeyboardFragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class PromocodeFragment extends Base24hFragment {

    private TextView valueShow;
    private String value = "";

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promocode, container, false);
        init();
        valueShow = (TextView)mMainView.findViewById(R.id.value);

        // значок мерцающего курсора
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.tween);
        mMainView.findViewById(R.id.cursor).startAnimation(animation);

        // Exit closes the whole hosting activity, not just this fragment.
        mMainView.findViewById(R.id.btnExit).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        mMainView.findViewById(R.id.btnNext).setOnClickListener(v -> {
            promoCodeCheck();
        });

        return mMainView;
    }

    private void promoCodeCheck() {
        // With empty input Next does nothing and no request is sent.
        if(value.length() == 0)
            return;

        // The code is sent in upper case, but the value extras passed on later are the raw value
        // as typed.
        PromoKeys.check(value.toUpperCase(), new PromoKeys.PromokeysCheckResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromokeysCheckResult obj) {
                // When the check fails, the callback does nothing and this screen stays open.
                if (obj.check) {
                    // Codes that need confirmation are handed to page 401 with the check result,
                    // and are not activated here.
                    if (obj.is_need_confirm) {
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), Settings2Activity.class);
                            intent.putExtra("page", 401);
                            intent.putExtra("value", value);
                            intent.putExtra("obj", obj);
                            getActivity().startActivityForResult(intent, 1);
                            // The hosting activity closes right after launching the next page, so
                            // the user cannot step back to this input screen.
                            getActivity().finish();
                        }
                    } else {
                        // With no confirmation needed, activation starts right away, chained
                        // inside the check callback.
                        PromoKeys.active(value.toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
                            @Override
                            public void onLoad(PromoKeys.PromoKeysResult obj) {
                                if (getActivity() != null) {
                                    Intent intent = new Intent(getActivity(), Settings2Activity.class);
                                    // Reads promo_key.id from the result with no null check, so
                                    // the activation result must carry a promo_key.
                                    intent.putExtra("key_id", obj.promo_key.id);
                                    intent.putExtra("page", 411);
                                    intent.putExtra("obj", obj);
                                    intent.putExtra("value", value);
                                    getActivity().startActivityForResult(intent, 1);
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onError(int code, Message message) {
                                // An error without a message is dropped silently and no page
                                // opens.
                                if (message == null)
                                    return;
                                if (getActivity() != null) {
                                    Intent intent = new Intent(getActivity(), Settings2Activity.class);
                                    intent.putExtra("page", 412);
                                    intent.putExtra("message", message);
                                    getActivity().startActivityForResult(intent, 1);
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int code, Message message) {
                // Same rule as the activation error: with no message, nothing is shown.
                if(message == null)
                    return;
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent(activity, Settings2Activity.class);
                    intent.putExtra("page", 412);
                    intent.putExtra("message", message);
                    getActivity().startActivityForResult(intent, 1);
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onEvent(String event, long id, Intent obj) {
        if ("inputKey".equals(event)) {
            KeyboardFragment.KeyView keyView = (KeyboardFragment.KeyView) obj.getSerializableExtra("obj");
            if (keyView == null)
                return;
            // KEYCODE_DEL removes the last character and does nothing on empty
            // input.
            if (keyView.code == KeyEvent.KEYCODE_DEL){
                if(value.length() > 0)
                    value = value.substring(0, value.length()-1);
            }
            else {
                String newCode = value + keyView.showValue();
                // The key's text is appended only if the result stays under 16 characters, so
                // value holds at most 15. At 15 characters any further key is ignored, and so is a
                // multi-character key that would pass the limit.
                if(newCode.length() < 16)
                    value= newCode;
            }
            // The display is refreshed even when the key changed nothing.
            showValue();
        }
    }

    private void showValue() {
        // Only the display is upper-cased; the stored value keeps the case it was typed in.
        valueShow.setText(value.toUpperCase());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the press (ACTION_DOWN) is forwarded, so each key is reported once and not again on
        // release.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            action("pressCode", event.getKeyCode());
        }
        // The event still goes to the default dispatch, so normal key handling runs after the
        // "pressCode" action.
        return super.dispatchKeyEvent(event);
    }
}
