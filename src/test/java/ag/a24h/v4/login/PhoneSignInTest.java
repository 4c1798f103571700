package ag.a24h.v4.login;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ag.a24h.Login2Activity;
import ag.a24h.dialog.DebtDialog;
import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.Grants;
import ag.stub.server.State;

import static org.junit.Assert.assertTrue;

/** Sign-in by phone and SMS code in Login2Activity, as a notification tap opens it; the debt reminder. */
public class PhoneSignInTest extends AppTest {
    private static final String PHONE = "79005556677";
    private final State state = AppDriver.server().state();

    /** Signs in by phone and SMS code, from a tap on a notification (it opens Login2Activity). */
    private void signInByPhone() {
        app.start(new Intent(RuntimeEnvironment.getApplication(), Login2Activity.class));
        assertTrue(app.texts().toString(), app.waitForText("Next", 5000));
        // welcome (OK once its Next has the focus), its second step, then the phone form
        assertTrue(app.waitFor(() -> app.frontView().findFocus() != null, 5000));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitForText("Enter your contract number", 10000));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitForText("(000) 000-00-00", 10000));
        app.type("9005556677");
        assertTrue(app.texts().toString(), app.waitForText("(900) 555-66-77", 10000));
        // Next, then OK on the agreement
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitForText("User agreement", 10000));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(state.requests().toString(), app.waitFor(() -> state.received("POST /otps"), 10000));
        assertTrue(app.texts().toString(), app.waitForText("Enter the code sent to", 10000));
        app.type(state.lastOtp()).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.activity() + " " + app.texts(), profileChoice());
    }

    @Test
    public void notificationTapSignsInByPhoneAndCode() {
        // behind the tariff check, which this start path does not run itself
        Grants.giveBaseSubscription(state, PHONE);
        signInByPhone();
        for (String call : new String[]{"POST /auth/otp", "POST /users/self/devices", "POST /auth/device", "GET /users/self/profiles"}) {
            assertTrue(call + " " + state.requests(), state.received(call));
        }
    }

    /** A base tariff that ends in two days, with no card to renew it, brings the debt reminder once a profile is entered. */
    @Test
    public void baseTariffEndingSoonShowsTheDebtReminder() {
        Grants.giveSubscription(state, PHONE, 1, 2);
        signInByPhone();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.dialog() + " " + app.texts(), app.waitFor(() -> app.dialog() instanceof DebtDialog, 10000));
        assertTrue(app.texts().toString(), app.texts().contains("Pay 199 roubles"));
    }
}
