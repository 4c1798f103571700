package ag.a24h;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.time.Instant;

import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With no key for the idle time of the setting (4 hours by default) playback pauses and asks;
 * Continue plays on from there. The app's classes (with TimeFunc of ag.common) are instrumented so
 * that their one clock is the looper's, and the hours pass at once (a class of its own: one
 * sandbox, one server per JVM). That clock starts in 1970: the test brings it to the present
 * before the app starts.
 */
@Config(instrumentedPackages = {"ag.a24h", "ag.common"})
public class IdlePauseTest extends AppTest {

    @Test
    public void idleRemotePausesPlayback() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        playFirstChannel();
        State st = AppDriver.server().state();
        // the player has set its start once it fetches the stream
        assertTrue(st.requests().toString(), app.waitFor(() -> st.received("GET /media/live/101/stream.ts"), 10000));
        long playing = ShadowSystem.currentTimeMillis() / 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).plusMinutes(1));
        app.idle(1000);
        assertTrue(app.texts().toString(), app.texts().contains("Playback was paused because the remote was idle."));
        // where the player stands at the pause: its start plus its position in the stream
        long paused = playing + ((PlayerView) app.activity().findViewById(R.id.Video)).getPlayer().getCurrentPosition() / 1000;
        st.clearRequests();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
        assertFalse(app.texts().contains("Playback was paused because the remote was idle."));
        // on from the paused time, with no error
        long ts = archiveTs(st);
        assertTrue(ts + " paused at " + paused + " " + st.requests(), Math.abs(ts - paused) <= 120);
        assertFalse(app.texts().toString(), app.texts().contains("This programme is not in the archive"));
    }
}
