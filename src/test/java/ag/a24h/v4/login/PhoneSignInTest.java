package ag.a24h.v4.login;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ag.a24h.Login2Activity;
import ag.a24h.dialog.DebtDialog;
import ag.a24h.pages.ProfileActivity;
import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertTrue;

/** J4: sign-in by phone and SMS code in Login2Activity, as a notification tap opens it; J7 the debt reminder. */
public class PhoneSignInTest extends AppTest {
    private static final String PHONE = "79005556677";
    private final State state = AppDriver.server().state();

    /** Signs in by phone and SMS code, from a tap on a notification (it opens Login2Activity). */
    private void signInByPhone() {
        app.start(new Intent(RuntimeEnvironment.getApplication(), Login2Activity.class));
        assertTrue(app.texts().toString(), app.waitForText("Next", 5000));
        // welcome, its second step, then the phone form
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(500);
        app.type("9005556677").idle(300);
        // Next, then OK on the agreement
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertTrue(state.requests().toString(), state.received("POST /otps"));
        app.type(state.lastOtp()).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
    }

    @Test
    public void notificationTapSignsInByPhoneAndCode() {
        // behind the tariff check, which this start path does not run itself
        state.giveBaseSubscription(PHONE);
        signInByPhone();
        for (String call : new String[]{"POST /auth/otp", "POST /users/self/devices", "POST /auth/device", "GET /users/self/profiles"}) {
            assertTrue(call + " " + state.requests(), state.received(call));
        }
        assertTrue(app.activity() + " " + app.texts(), app.activity() instanceof ProfileActivity);
    }

    /** J7: a base tariff that ends in two days, with no card to renew it, brings the debt reminder once a profile is entered. */
    @Test
    public void baseTariffEndingSoonShowsTheDebtReminder() {
        state.giveSubscription(PHONE, 1, 2);
        signInByPhone();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        assertTrue(app.dialog() + " " + app.texts(), app.dialog() instanceof DebtDialog);
        assertTrue(app.texts().toString(), app.texts().contains("Pay 199 roubles"));
    }
}
