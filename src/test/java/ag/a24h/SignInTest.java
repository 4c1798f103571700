/*
 * Each test drives the app through the shared driver and then checks both the text on screen and
 * the requests logged by the stub server, so one test covers the screen the user reaches and the
 * calls that led there.
 */
package ag.a24h;

import android.view.KeyEvent;

import org.junit.Test;

import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sign-in with contract number and password, the device, the tariff check. */
public class SignInTest extends AppTest {

    @Test
    public void unpaidAccountEndsAtTariffCheck() {
        app.signIn(CONTRACT, PASSWORD);
        assertTrue(app.texts().toString(), app.waitForText("no base tariff", 5000));
        assertTrue(AppDriver.server().state().received("POST /auth/login"));
        assertTrue(AppDriver.server().state().received("POST /auth/device"));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        app.start().waitForText("Next", 5000);
        // OK submits the contract number; the idle second lets the next step come up before the
        // password is typed.
        app.type(CONTRACT).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        app.type("1111").key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_CENTER);
        // the sign-in screen shows the server's message for two seconds
        assertTrue(app.texts().toString(), app.waitForText("Wrong login or password", 1500));
        // A refused login must stop before the device is registered.
        assertFalse(AppDriver.server().state().received("POST /users/self/devices"));
    }

    @Test
    public void paidAccountChoosesProfileAndReachesHome() {
        home();
        assertTrue(app.texts().toString(), app.texts().contains("Channels"));
        assertTrue(AppDriver.server().state().received("POST /users/self/profile"));
    }
}
