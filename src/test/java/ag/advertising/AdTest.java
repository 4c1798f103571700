package ag.advertising;

import android.view.KeyEvent;

import org.junit.Test;

import ag.a24h.PlayActivity;
import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A VAST pre-roll before a live channel, from the stream answer's ad links. */
public class AdTest extends AppTest {

    private State state() {
        return AppDriver.server().state();
    }

    /** Opens the first channel of the home screen with the ad links in the stream answer. */
    private void openChannelWithAd() {
        home();
        state().setAdsEnabled(true);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof AdPlayActivity);
        assertTrue(state().received("GET /ad/vast.xml"));
        assertTrue(state().received("GET /ad/track?event=impression"));
        assertTrue(state().received("GET /ad/media.mp4"));
        assertFalse("the channel waits for the ad", state().received("GET /media/live/"));
    }

    @Test
    public void adPlaysBeforeChannelAndIsSkippedAfterItsSkipTime() {
        openChannelWithAd();
        assertTrue(app.texts().toString(), app.texts().get(0).startsWith("Skip in"));
        // an arrow gives the Skip button the focus (it asked for it before its window had it)
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue("no skip before the skip time", app.activity() instanceof AdPlayActivity);
        for (int i = 0; i < 30 && !app.texts().contains("Skip"); i++) app.idle(100);
        assertTrue(app.texts().toString(), app.texts().contains("Skip"));
        // "Skip" shows from the skip time on, a click skips only past it: press a moment later
        app.idle(200).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof PlayActivity);
        assertTrue("the channel plays after the ad", state().received("GET /media/live/"));
        assertFalse(state().received("GET /ad/track?event=complete"));
    }

    @Test
    public void backDuringTheAdPlaysNoChannelAndShowsTheGuide() {
        openChannelWithAd();
        app.key(KeyEvent.KEYCODE_BACK).idle(3000);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof PlayActivity);
        assertFalse(state().received("GET /media/live/"));
        assertEquals("ag.a24h.epg.EpgDialog", app.dialog() == null ? null : app.dialog().getClass().getName());
    }
}
