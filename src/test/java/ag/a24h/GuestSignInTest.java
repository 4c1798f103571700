package ag.a24h;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertTrue;

/** J5: a channel link on a new device signs in as a guest, where the network allows guests. */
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
}
