package ag.a24h;

import android.view.KeyEvent;

import org.junit.Test;

import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J14, J15 and channel access: a channel from home plays, a typed number switches it, a channel outside the packets offers them. */
public class PlayActivityTest extends AppTest {

    @Test
    public void channelFromHomePlaysAndNumberSwitchesIt() {
        home();
        State st = AppDriver.server().state();
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof PlayActivity);
        assertTrue(st.requests().toString(), st.received("GET /channels/101/stream"));
        // the player itself asks for the URL that the stream answer gave
        assertTrue(st.requests().toString(), st.received("GET /media/live/101/"));

        app.key(KeyEvent.KEYCODE_BACK).type("2").idle(3000);
        assertTrue(st.requests().toString(), st.received("GET /channels/102/stream"));
        assertTrue(st.requests().toString(), st.received("GET /media/live/102/"));
    }

    @Test
    public void channelOutsideThePacketsOffersThem() {
        home();
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_RIGHT)
                .key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitForText("Subscribe to watch Music Box", 5000));
        assertTrue(app.texts().contains("Extra"));
        assertTrue(AppDriver.server().state().received("GET /channels/105/quick_sales_packets"));
        assertFalse(AppDriver.server().state().received("GET /media/live/105/"));
    }
}
