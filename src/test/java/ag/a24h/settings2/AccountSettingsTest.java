/*
 * Runs the account settings reached from the profile choice. settings() signs in with a paid
 * contract and picks Settings, and each test moves down to its row. One test saves the profile to
 * enter at start, closes the app and restarts it, expecting the home without the profile choice.
 * The other signs out and expects the next start to ask for the contract again.
 */
package ag.a24h.settings2;

import android.view.KeyEvent;

import org.junit.Test;

import ag.a24h.home.HomeActivity;
import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.Grants;
import ag.stub.server.State;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings reached from the profile choice: the profile entered at start (501), sign out (7). */
public class AccountSettingsTest extends AppTest {
    /**
     * The stub server's state is read once per test instance; grants and request checks go through
     * it.
     */
    private final State state = AppDriver.server().state();

    /** Signs in with a paid account and opens Settings from the profile choice. */
    private void settings() {
        // Granted before sign-in, so the account is already paid when the app loads it.
        Grants.giveBaseSubscription(state, CONTRACT);
        app.signIn(CONTRACT, PASSWORD).idle(1000);
        // Down from the profile choice reaches its Settings button.
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertTrue(app.activity() + " " + app.texts(), app.activity() instanceof Settings2Activity);
    }

    private void down(int n) {
        for (int i = 0; i < n; i++) app.key(KeyEvent.KEYCODE_DPAD_DOWN);
    }

    @Test
    public void profileChosenForTheStartIsEnteredOnTheNextStart() {
        settings();
        down(4);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        // The second OK opens the choice for the start profile, which shows "Last used".
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertTrue(app.texts().toString(), app.texts().contains("Last used"));
        // Clearing the log leaves only the requests made by the choice itself for the PATCH check.
        state.clearRequests();
        app.key(KeyEvent.KEYCODE_DPAD_LEFT).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertTrue(state.requests().toString(), state.received("PATCH /users/self/devices/"));
        assertTrue(app.texts().toString(), app.texts().contains("Main"));
        // leave settings, close the app from the profile choice, start again
        app.key(KeyEvent.KEYCODE_BACK).idle(500).key(KeyEvent.KEYCODE_BACK).idle(500);
        app.key(KeyEvent.KEYCODE_BACK).key(KeyEvent.KEYCODE_DPAD_LEFT).key(KeyEvent.KEYCODE_DPAD_CENTER);
        // A null activity means the app has closed.
        assertNull(app.activity() + " " + app.texts(), app.activity());
        app.start().idle(5000);
        // HomeActivity right after the restart shows that the saved profile was entered without
        // the profile choice.
        assertTrue(app.activity() + " " + app.texts(), app.activity() instanceof HomeActivity);
    }

    @Test
    public void signOutDeletesThisDeviceAndCloses() {
        settings();
        down(6);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        // The DELETE names this device by its id, which starts with "d-".
        assertTrue(state.received("DELETE /users/self/devices/d-"));
        assertNull(app.activity());
        // the next start asks for the contract again
        state.clearRequests();
        app.start();
        assertTrue(app.texts().toString(), app.waitForText("Next", 5000));
        assertFalse(state.received("POST /auth/device"));
    }
}
