/*
 * Hosts the home screen. On creation it logs a page metric, clears Login2Activity's first-start
 * flag and adds HomeAtvFragment to main_container. Key-down events are swallowed while the
 * activity is blocked. Otherwise back, and DPAD-left while select_left is on, open the main menu
 * dialog. The times of the last two key-downs feed the "passLeft" event, which opens the menu only
 * when those two presses are more than 200 ms apart. onResume goes to the login screen when there
 * is no auth token. showMenu and hideMenu hold at most one dialog in mMainMenuDialog.
 */
package ag.a24h.home;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.MainMenuDialog;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class HomeActivity extends EventsActivity {
    private static final String TAG = HomeActivity.class.getSimpleName();
    private MainMenuDialog mMainMenuDialog;

    /**
     * Enabled by default. A "select_left" event with a nonzero value turns it on, and zero turns
     * it off.
     */
    private boolean select_left=true;
    /**
     * Times in milliseconds of the latest and the previous unblocked key-down.
     */
    private long nLastClick=0, nPrevClick=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init_count is incremented on every use, here and in onActivityResult.
        Metrics.page("home", String.valueOf(init_count++) );
        Login2Activity.bFirstStart=false;
        setContentView(R.layout.activity_home);
        HomeAtvFragment fragment = new HomeAtvFragment();
        this.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.main_container, fragment)
                .commit();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // True when this activity consumed the key. super then isn't called. Key-ups always pass
        // to super.
        boolean mm=false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getIsBlocked()) {
                return true;
            }
            Log.i(TAG, "ShowMenu: click" + nLastClick);
            // The times are shifted before handling, so a passLeft caused by this press compares
            // it with the press before it.
            nPrevClick = nLastClick;
            nLastClick = System.currentTimeMillis();
            if (GlobalVar.isBack(event)) {
                showMenu();
                mm = true;
            }
            if (select_left && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                // A second trigger while a dialog is held is ignored by showMenu.
                showMenu();
                mm = true;
            }
        }

        return mm || super.dispatchKeyEvent(event);
    }

    /**
     * @param requestCode код возврата
     * @param resultCode  результат обработки
     * @param data details
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG," metrics coll: ?onActivityResult");
        // Sent for every result, before the payment check.
        action("partUpdate", 0);

        if (resultCode == ActivityResult.start_payment.index() ) {
            return;
        }

        // The back metric is posted 10 ms later and skipped for a payment-start result.
        new Handler().postDelayed( () -> {
            Metrics.back("home", String.valueOf(init_count++) );

                },10);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (Auth.currentToken == null) {
            Log.i(TAG, "onResume:null");
            // The class of the running Login2Activity instance is reused when one is recorded;
            // otherwise Login2Activity itself is used.
            Class act = Login2Activity.self != null ? Login2Activity.self.getClass() : Login2Activity.class;
            Intent i = new Intent(this, act);
            startActivity(i);
            finish();
        }
    }


    @Override
    public void call(String event, long value, JObject data) {
        super.call(event, value, data);

        switch (event) {
            case "passLeft":
                // Example: presses at 10,000 and 10,150 ms give 150, so the menu is blocked and
                // nPrevClick is reset to 0. Another passLeft before the next key then sees 10,150
                // and opens the menu.
                if (nLastClick - nPrevClick > 200) {
                    Log.i(TAG,"ShowMenu:"+ (nLastClick - nPrevClick));
                    new Handler().postDelayed(() -> action("showMenu", 0), 10);
                } else {
                    Log.i(TAG, "ShowMenu: block" + (nLastClick - nPrevClick));
                    nPrevClick = 0;
                }
                break;
            case "select_left":
                select_left = value != 0;
                break;
            case "hideMenu":
                hideMenu();
                break;
            case "showMenu":
                showMenu();
                break;

        }
    }

    private void showMenu( ){
        // The activity may already be destroyed when a posted showMenu action runs.
        if(isDestroyed())
            return;
        if( mMainMenuDialog != null ){
            return;
        }
        try {
            mMainMenuDialog = new MainMenuDialog(this);
            if( !mMainMenuDialog.isShowing())
                mMainMenuDialog.show();
        } catch (Exception e) {
            FragmentManager manager = getSupportFragmentManager();
            if( manager.findFragmentById(R.id.MainMenuFragment2) != null ){
                Fragment MainMenuFragment2 = manager.findFragmentById(R.id.MainMenuFragment2);
                if (MainMenuFragment2 != null) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.remove(MainMenuFragment2);
                    transaction.commitAllowingStateLoss();
                }
            }
            mMainMenuDialog = null;
            e.printStackTrace();
        }
    }

    private void hideMenu(){
        if( mMainMenuDialog != null && mMainMenuDialog.isShowing())
            mMainMenuDialog.dismiss();
        // Cleared even when the dialog wasn't showing, so showMenu can build a new one.
        mMainMenuDialog = null;
    }

}
