package ag.a24h.PinCode;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

/**
 * Asks for the PIN (the account's parental code) before the profile passed as "code" is entered.
 * The request is on while the PIN_MODE preference is not 0. The right code returns start_app;
 * cancel or Back returns RESULT_CANCELED.
 */
public class ActivitySetPIN extends EventsActivity {
    private static final String TAG = ActivitySetPIN.class.getSimpleName();
    public static final String PIN_MODE = "pin_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.page("pin", String.valueOf(init_count++));
        setContentView(R.layout.activity_set_pin);
        Log.i(TAG, "profile:" + getIntent().getStringExtra("code"));
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventsActivity.onResume dismisses any dialog left showing, so the PIN is asked after it.
        new Handler().post(this::askPin);
    }

    private void askPin() {
        if (isFinishing() || isDestroyed()) return;
        NumbersDialog.run(this, getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
            @Override
            public boolean onSubmit(String s) {
                boolean res = Users.user != null && s.equals(Users.user.parental_code);
                if (!res) {
                    GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                    Toasty.error(ActivitySetPIN.this, getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                }
                return res;
            }

            @Override
            public void onHide() {
                Metrics.event("pin_ok", 0);
                setResult(ActivityResult.start_app.index());
                finish();
            }
        });
        // Cancel button or Back on the dialog leaves without entering the profile.
        if (DialogTools.getAlertDialog() instanceof NumbersDialog)
            DialogTools.getAlertDialog().setOnCancelListener(dialog -> finish());
    }
}
