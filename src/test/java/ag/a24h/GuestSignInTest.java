package ag.a24h;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.UUID;

import ag.common.tools.GlobalVar;
import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.Grants;
import ag.stub.server.State;

import static org.junit.Assert.assertTrue;

/** A channel link on a new device signs in as a guest, where the network allows guests; the guest signs in later. */
public class GuestSignInTest extends AppTest {
    private final State state = AppDriver.server().state();

    @Test
    public void channelLinkOnANewDeviceSignsInAsGuest() {
        app.start(new Intent("CHANNEL", Uri.parse("content://ag.gorod.tv/channel/1"))
                .setClassName(RuntimeEnvironment.getApplication(), "ag.gorod.tv.TvLoginActivity"));
        app.idle(4000);
        for (String call : new String[]{"POST /users", "POST /auth/login", "POST /users/self/devices", "POST /auth/device"}) {
            assertTrue(call + " " + state.requests(), state.received(call));
        }
        // a guest has no base tariff either
        assertTrue(app.texts().toString(), app.waitForText("no base tariff", 3000));
    }

    /** A guest with a base tariff is asked to sign in for Subscriptions, and signs in with the contract. */
    @Test
    public void guestAskedToSignInForSubscriptionsSignsInWithTheContract() {
        app.start(new Intent("CHANNEL", Uri.parse("content://ag.gorod.tv/channel/1"))
                .setClassName(RuntimeEnvironment.getApplication(), "ag.gorod.tv.TvLoginActivity"));
        assertTrue(app.waitForText("no base tariff", 6000));
        // the guest's name is made from the device, as skipRegister makes it
        String guest = UUID.nameUUIDFromBytes((a24hApplication.getModel() + a24hApplication.getSerials())
                .getBytes(Charset.defaultCharset())).toString();
        Grants.giveBaseSubscription(state, guest);
        app.close();
        // next start: profile choice, Settings, Subscriptions
        app.start().idle(4000);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        // no network error left from an earlier test: its recovery would run the sign-in again
        GlobalVar.GlobalVars().hideError(1);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.texts().contains("This is available after sign-in. Sign in with your phone number?"));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitForText("Next", 5000));
        state.clearRequests();
        app.type(CONTRACT).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        app.type(PASSWORD).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_RIGHT);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        assertTrue(state.requests().toString(), state.received("POST /auth/login"));
        assertTrue(state.requests().toString(), state.received("POST /auth/device"));
    }
}
