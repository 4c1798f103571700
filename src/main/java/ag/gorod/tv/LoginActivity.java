/*
 * Phone-and-code login screen on top of Login2Activity, with HomeActivity as the activity to open
 * afterwards. startEnter or showEnter shows AuthorizationFragment for the phone number. enterCode
 * swaps in loginCodeFragment for the code. login then trades the phone and code for a token,
 * registers the device, stores its id and hands off to auth().
 */
package ag.gorod.tv;

import ag.a24h.Login2Activity;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.home.HomeActivity;
import ag.a24h.v4.login.fragment.AuthorizationFragment;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

public class LoginActivity extends Login2Activity {

    /**
     * Created in startEnter (any step other than 1) or in showEnter; enterCode and login read it,
     * so one of those must run first.
     */
    protected AuthorizationFragment authorizationFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = HomeActivity.class;
        GlobalVar.GlobalVars().setAuthType(GlobalVar.AuthType.login);

    }


    @Override
    protected void startEnter(int step) {
        // Step 1 first runs the update check, continuing with step 2; any other step shows the
        // phone form.
        if (step == 1) {
            checkUpdate(2);
        } else {

            authorizationFragment = new AuthorizationFragment();
            if (findViewById(R.id.infoBar) != null)
                findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
            View mv = findViewById(R.id.MainView);
            // The margin is applied only when the layout supports margins; the left offset of 300
            // is scaled for the screen by GlobalVar.scaleVal.
            if (mv.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) mv.getLayoutParams()).setMargins(GlobalVar.scaleVal(300), 0, 0, 0);
                mv.requestLayout();
            }
            findViewById(R.id.splash).setVisibility(View.GONE);
            // commitAllowingStateLoss avoids an exception if the activity state has already been
            // saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.MainView, authorizationFragment).commitAllowingStateLoss();
            // Commits are applied later, so focus is requested after 100 ms, once the fragment's
            // views exist.
            new Handler().postDelayed(() -> authorizationFragment.focus(), 100);
        }
    }

    @Override
    protected void enterCode() {
        String phone = authorizationFragment.getPhone();
        // The phone is saved under "phone24h" before the form is replaced by the code fragment.
        GlobalVar.GlobalVars().setPrefStr("phone24h", phone);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        GlobalVar.GlobalVars().setAuthType(GlobalVar.AuthType.login);
        fragmentTransaction.replace(R.id.MainView, loginCodeFragment).commit();

    }

    @Override
    protected void showEnter() {
        // Opened with "enter_phone" (a guest signing in), auth() comes here before startEnter
        // has made the form.
        if (authorizationFragment == null) authorizationFragment = new AuthorizationFragment();
        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        View mv = findViewById(R.id.MainView);
        if (mv.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) mv.getLayoutParams()).setMargins(GlobalVar.scaleVal(300), 0, 0, 0);
            mv.requestLayout();
        }
        findViewById(R.id.splash).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.MainView, authorizationFragment).commit();
        new Handler().postDelayed(() -> authorizationFragment.focus(), 100);
    }

    @Override
    protected void startApp(int step) {
        // Step 2 goes straight to the base class. A step below 10 goes to selfCheck with 10 added,
        // and a step of 10 or more has 10 removed: 3 becomes selfCheck(13), and startApp(13) calls
        // super.startApp(3).
        if (step == 2) {
            super.startApp(step);
        } else {
            if (step < 10) {
                selfCheck(step + 10);
                return;
            }
            super.startApp(step-10);
        }
    }


    @Override
    public void login() {
        // Two chained callbacks: the token arrives first, then the device is registered and its id
        // saved as "device_id_24h" before auth(). An error at either stage goes to showError and
        // stops the chain.
        Auth.login(authorizationFragment.getPhone(), loginCodeFragment.getCode(), new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token token) {
                Device.add(device_serials_id, new Device.loadDevice() {
                    @Override
                    public void onLoad(Device device) {
                        GlobalVar.GlobalVars().setPrefStr("device_id_24h", device.id);
                        auth();
                    }

                    @Override
                    public void onError(int code, Message err) {
                        showError(err);
                    }
                });
            }

            @Override
            public void onError(int code, Message err) {
                showError(err);
            }
        });

    }
}
