package ag.a24h.pages;

import android.view.KeyEvent;

import org.junit.Test;

import ag.a24h.api.Profiles;
import ag.a24h.views.InputActivity;
import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.Grants;
import ag.stub.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The profile choice after sign-in: create, rename and delete a profile. */
public class ProfilesTest extends AppTest {
    private final State state = AppDriver.server().state();

    @Test
    public void createRenameAndDeleteAProfile() {
        // a new process: no profile entered by an earlier test (the list is refreshed only then)
        Profiles.current = null;
        Grants.giveBaseSubscription(state, CONTRACT);
        app.signIn(CONTRACT, PASSWORD).idle(1000);
        assertTrue(app.activity() + " " + app.texts(), app.activity() instanceof ProfileActivity);
        // "Add profile", then the first type
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertTrue(app.texts().toString(), app.texts().contains("Child"));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
        assertTrue(state.received("POST /users/self/profiles"));
        assertTrue(app.texts().toString(), app.texts().contains("Adult 2"));

        // hold OK on "Main": Rename, one letter of the keyboard, Done
        app.longPress(KeyEvent.KEYCODE_DPAD_CENTER).idle(500).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertTrue(app.activity() instanceof InputActivity);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.texts().contains("MainА"));
        for (int i = 0; i < 6; i++) app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
        assertTrue(state.received("PATCH /users/self/profiles/"));
        assertTrue(app.texts().toString(), app.texts().contains("MainА"));

        // hold OK again: Delete
        app.longPress(KeyEvent.KEYCODE_DPAD_CENTER).idle(500);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
        assertTrue(state.received("DELETE /users/self/profiles/"));
        assertEquals("[Adult 2, Add profile, Settings]", app.texts().toString());
    }
}
