package ag.a24h.pages;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.v4.login.ProfileFragment;
import ag.a24h.v4.login.ProfileTypeFragment;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Profile choice after sign-in: shows ProfileFragment, switches to ProfileTypeFragment to create a
 * profile, and starts the application once a profile is entered. The intent's action, data and
 * extras (FirstStart, price) are left for startApplication to route on.
 */
public class ProfileActivity extends InitAppActivity {
    private static final String TAG = ProfileActivity.class.getSimpleName();
    private final ProfileFragment profileFragment = new ProfileFragment();
    private final ProfileTypeFragment profileTypeFragment = new ProfileTypeFragment();
    private Base24hFragment current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.page("profile", String.valueOf(init_count++));
        setContentView(R.layout.activity_profile);
        show(profileFragment);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment's view exists after onStart, so the list can be loaded now.
        profileFragment.loadMain();
    }

    private void show(Base24hFragment fragment) {
        current = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.MainView, fragment).commitNowAllowingStateLoss();
    }

    @Override
    public void call(String func, long param, JObject jdata) {
        super.call(func, param, jdata);
        switch (func) {
            case "addNewProfile":
                GlobalVar.GlobalVars().hideError(4);
                show(profileTypeFragment);
                profileTypeFragment.load();
                break;
            case "ExitCreateProfile":
                GlobalVar.GlobalVars().hideError(4);
                show(profileFragment);
                profileFragment.loadMain();
                break;
            // A profile has been entered (Profiles.current is set).
            case "startApplication":
            case "backProfile":
                startApplication();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The PIN was accepted for the profile chosen in ProfileFragment.
        if (ActivityResult.getValue(resultCode) == ActivityResult.start_app)
            startApplication();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The shown fragment handles Back first (exit confirm, or leaving profile creation).
        if (current != null && current.isAdded() && current.dispatchKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }
}
