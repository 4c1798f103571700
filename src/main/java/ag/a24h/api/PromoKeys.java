/*
 * Checks and activates promo keys for the signed-in user, and runs the guest flow that offers
 * sign-in before paying for a channel. check and active post the key to users/self/promokeys
 * endpoints, parse the reply with Gson and report it to a listener; a JSON syntax error becomes
 * code -1 with a null message. startGuestPayment works through DialogTools and the current
 * activity: it closes any open alert, then half a second later shows a confirmation. The answer
 * either opens the login screen for the channel or is passed back to the caller.
 */
package ag.a24h.api;

import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class PromoKeys extends DataObject {
    @SerializedName("id")
    public int id;
    @SerializedName("key")
    public String key;

    public interface Result extends ResponseObject.LoaderResult{
        void onLoad(PromokeysCheckResult result);
    }

    /**
     * Reply from check: whether the key passed, a flag for needing confirmation, and the text that
     * goes with it.
     */
    public static class PromokeysCheckResult extends DataObject {
        @SerializedName("check")
        public boolean check;
        @SerializedName("is_need_confirm")
        public boolean is_need_confirm;
        @SerializedName("confirmation_text")
        public String confirmation_text;

        public interface Result extends ResponseObject.LoaderResult{
            void onLoad(PromokeysCheckResult result);
        }
    }

    /**
     * Posts the key to promokeys/check without activating it; server errors are forwarded with
     * their own code and message.
     */
    public static void check(String key, PromokeysCheckResult.Result loader) {
        HashMap<String, String> map = new HashMap<>();
        map.put("key", key);
        DataSource.post(new String[]{"users", "self", "promokeys", "check"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String obj) {
                try {
                    PromokeysCheckResult result = new Gson().fromJson(obj, PromokeysCheckResult.class);
                    if (loader != null) {
                        loader.onLoad(result);
                    }
                } catch (com.google.gson.JsonSyntaxException ex) {
                    if (loader != null)
                        loader.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loader != null)
                    loader.onError(code, error);
            }
        }, map);
    }

    /**
     * Reply from activation: subscription ids, the activation time as a raw string, a description
     * and the key record itself.
     */
    public static class PromoKeysResult extends DataObject {
        @SerializedName("subscriptions")
        public Integer[] subscriptions;
        @SerializedName("activated_at")
        public String activated_at;
        @SerializedName("description")
        public String description;
        @SerializedName("promo_key")
        public PromoKeys promo_key;

        public interface Result extends ResponseObject.LoaderResult{
            void onLoad(PromoKeysResult result);
        }
    }

    /**
     * Activates the key by posting it to users/self/promokeys, with the same parse and error
     * handling as check.
     */
    public static void active(String key, PromoKeysResult.Result loader) {
        HashMap<String, String> map = new HashMap<>();
        map.put("key", key);
        DataSource.post(new String[]{"users", "self", "promokeys"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String obj) {
                try {
                    PromoKeysResult result = new Gson().fromJson(obj, PromoKeysResult.class);
                    if (loader != null) {
                        loader.onLoad(result);
                    }
                } catch (com.google.gson.JsonSyntaxException ex) {
                    if (loader != null)
                        loader.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loader != null)
                    loader.onError(code, error);
            }
        }, map);
    }

    /**
     * The caller's listener receives a code rather than the dialog's button: 1 when the user chose
     * to go on, 0 on decline or cancel. Each outcome is paired with a Metrics event that carries
     * channelId.
     */
    public static void startGuestPayment(String confirmation_text, long channelId, DialogInterface.OnClickListener onClickListener) {
        // Any open alert is closed at once; the confirmation is posted 500 ms later on a Handler
        // bound to the calling thread's looper.
        if (DialogTools.getAlertDialog() != null)
            DialogTools.getAlertDialog().dismiss();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Metrics.event("guest_promo_key_register", channelId);
                DialogTools.confirm(WinTools.getString(R.string.enter_title), confirmation_text,
                        WinTools.getString(R.string.enter_message_no), WinTools.getString(R.string.enter_message_ok), (dialog, which) -> {
                    // restoreView runs before either answer is handled, and only when the dialog's
                    // activity is an EventsActivity.
                    if (DialogTools.getActivity() instanceof EventsActivity)
                        ((EventsActivity)DialogTools.getActivity()).restoreView();

                    // Button index 0 is the accept path and is reported to the caller as 1. The
                    // login class is taken from Login2Activity.self when that exists, so a
                    // subclass instance is relaunched as that subclass.
                    if (which == 0) {
                        onClickListener.onClick(dialog, 1);
                        Metrics.event("guest_promo_key_register_start", channelId);
                    Class loginClass = Login2Activity.class;
                    if (Login2Activity.self != null)
                        loginClass = Login2Activity.self.getClass();
                    Intent intent = new Intent(DialogTools.getActivity(), loginClass);
                    intent.putExtra("quickPay", true);
                    intent.putExtra("enter_phone", true);
                    intent.setAction("CHANNEL");
                    intent.setData(Uri.parse("content://" + GlobalVar.GlobalVars().app().getPackageName() + "/channel/" + channelId));
                    DialogTools.getActivity().startActivityForResult(intent, 100);
                    } else {
                        onClickListener.onClick(dialog, 0);
                        Metrics.event("guest_promo_key_register_no", channelId);
                    }
                });
                // The cancel listener goes on the dialog that the activity holds after confirm
                // returns. Cancelling reports 0 and, if the player is open with no current
                // channel, closes the player.
                if (((EventsActivity) DialogTools.getActivity()).alertDialog != null) {
                    ((AlertDialog) ((EventsActivity) DialogTools.getActivity()).alertDialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onClickListener.onClick(dialog, 0);
                            Metrics.event("guest_promo_key_cancel", channelId);
                            // leave the player when no channel is selected
                            if (WinTools.getActivity() instanceof PlayActivity && Channel.current == null)
                                WinTools.getActivity().finish();
                        }
                    });
                }
            }
        }, 500);
    }
}
