package ag.a24h.v4.login;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ag.a24h.Login2Activity;
import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertTrue;

/** J4: sign-in by phone and SMS code in Login2Activity, as a notification tap opens it. */
public class PhoneSignInTest extends AppTest {
    private final State state = AppDriver.server().state();

    @Test
    public void notificationTapSignsInByPhoneAndCode() {
        app.start(new Intent(RuntimeEnvironment.getApplication(), Login2Activity.class));
        assertTrue(app.texts().toString(), app.waitForText("Next", 5000));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(500);
        app.type("9005556677").idle(300);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertTrue(state.requests().toString(), state.received("POST /otps"));
        app.type(state.lastOtp()).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        for (String call : new String[]{"POST /auth/otp", "POST /users/self/devices", "POST /auth/device", "GET /users/self/profiles"}) {
            assertTrue(call + " " + state.requests(), state.received(call));
        }
        assertTrue(app.activity() + " " + app.texts(), app.activity() instanceof ag.a24h.pages.ProfileActivity);
    }
}
