package ag.counters;

import android.view.KeyEvent;

import org.junit.Test;

import ag.a24h.PlayActivity;
import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertTrue;

/**
 * The counters send to the address of their settings (metrics_url, on this machine), and an
 * answer they do not expect (the server's replacement has no metrics service: 404) stops no job.
 */
public class CountersTest extends AppTest {

    @Test
    public void countersReachTheirAddressAndStopNoJob() {
        home();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof PlayActivity);
        State st = AppDriver.server().state();
        assertTrue(st.received("GET /metrics/event?"));
        assertTrue(st.received("GET /metrics/playback?"));
        assertTrue(st.received("GET /channels/103/stream"));
    }
}
