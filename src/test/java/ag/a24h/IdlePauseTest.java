package ag.a24h;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: with no key for the idle time of the setting (4 hours by default) playback pauses and asks;
 * Continue plays on from there. The app's classes are instrumented so that their clock is the
 * looper's, and the hours pass at once (a class of its own: one sandbox, one server per JVM).
 */
@Config(instrumentedPackages = "ag.a24h")
public class IdlePauseTest extends AppTest {

    @Test
    public void idleRemotePausesPlayback() {
        playFirstChannel();
        State st = AppDriver.server().state();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).plusMinutes(1));
        app.idle(1000);
        assertTrue(app.texts().toString(), app.texts().contains("Playback was paused because the remote was idle."));
        st.clearRequests();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
        assertFalse(app.texts().contains("Playback was paused because the remote was idle."));
        // on from the paused time: a stream out of the archive
        assertTrue(st.requests().toString(), st.requests().stream().anyMatch(r -> r.startsWith("GET /channels/101/stream") && r.contains("&ts=")));
    }
}
