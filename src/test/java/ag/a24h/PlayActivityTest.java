package ag.a24h;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Channel access: a channel from home plays and reports watching, a typed number switches it, timeshift, other showings, the player menu and its audio track choice, network loss, a channel outside the packets offers them. */
public class PlayActivityTest extends AppTest {

    @Test
    public void channelFromHomePlaysAndNumberSwitchesIt() {
        playFirstChannel();
        State st = AppDriver.server().state();
        app.idle(1000);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof PlayActivity);
        assertTrue(st.requests().toString(), st.received("GET /channels/101/stream"));
        // the player itself asks for the URL that the stream answer gave
        assertTrue(st.requests().toString(), st.received("GET /media/live/101/"));
        // after 30 s of play the player reports the time watched
        assertTrue(st.requests().toString(), app.waitFor(() -> st.received("PATCH /users/self/stat/st-"), 60000));

        // the typed number plays once the app's 3 s input timer ends
        app.type("2");
        assertTrue(st.requests().toString(), app.waitFor(() -> st.received("GET /media/live/102/"), 10000));
        assertTrue(st.requests().toString(), st.received("GET /channels/102/stream"));
    }

    @Test
    public void pauseResumesTimeshiftedAndPreviousGoesToProgrammeStart() {
        playFirstChannel();
        State st = AppDriver.server().state();
        app.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE).idle(1000).key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE).idle(2000);
        long paused = archiveTs(st);
        assertTrue(st.requests().toString(), paused > 0 && paused < System.currentTimeMillis() / 1000 - 30);
        assertTrue(st.received("GET /media/live/101/stream.ts?ts=" + paused));

        app.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS).idle(3000);
        long start = archiveTs(st);
        // programmes start on whole minutes of the day's schedule
        assertTrue(st.requests().toString(), start != paused && start % 60 == 0);
        assertTrue(st.received("GET /schedules/101_" + start));
    }

    /** LEFT on the seek bar moves back in ten-second steps; OK plays from there, out of the archive. */
    @Test
    public void seekBackThenOkPlaysFromThere() {
        playFirstChannel();
        State st = AppDriver.server().state();
        // the first step goes back to the last whole ten seconds; within 40 s of now OK would play live
        for (int i = 0; i < 6; i++) app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        app.idle(1000);
        st.clearRequests();
        long now = System.currentTimeMillis() / 1000;
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        long ts = archiveTs(st);
        assertTrue(st.requests().toString(), ts > now - 75 && ts < now - 40);
        assertTrue(st.received("GET /media/live/101/stream.ts?ts=" + ts));
    }

    /** The other showings of the programme on air (ScheduleDialog), on DOWN. */
    @Test
    public void downShowsOtherShowings() {
        playFirstChannel();
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).idle(2000);
        assertTrue(String.valueOf(app.dialog()), app.dialog() instanceof ag.a24h.dialog.ScheduleDialog);
        String onAir = app.texts().get(0);
        assertTrue(app.texts().toString(), app.texts().stream().filter(onAir::equals).count() > 2);
    }

    /** The network drops under the player: the network-loss dialog shows; back online it goes and the stream is asked again. */
    @Test
    public void networkLossShowsDialogAndReturnRestartsStream() {
        playFirstChannel();
        State st = AppDriver.server().state();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // the app's check shows it at the fourth failed check: up to 3 s of its clock after the drop
        assertTrue(String.valueOf(app.dialog()), app.waitFor(() -> app.dialog() instanceof ag.a24h.dialog.NetworkConnectionErrorDialog, 10000));

        st.clearRequests();
        shadowOf(cm).setActiveNetworkInfo(online);
        assertTrue(String.valueOf(app.dialog()), app.waitFor(() -> !(app.dialog() instanceof ag.a24h.dialog.NetworkConnectionErrorDialog), 10000));
        assertTrue(st.requests().toString(), app.waitFor(() -> st.received("GET /channels/101/stream"), 10000));
    }

    /** A long press on OK opens the player menu (MoreDialog); "Continue watching" closes it. */
    @Test
    public void longPressOpensPlayerMenu() {
        playFirstChannel();
        longPressOk();
        // no exit when the player was opened from home, no audio choice with one track or none
        assertEquals(java.util.Arrays.asList("Continue watching", "Settings", "Home"), app.texts());
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.dialog() == null && app.activity() instanceof PlayActivity);
    }

    /**
     * Channel 3 (Cinema HD) carries a Russian and an English audio track: the player menu offers the
     * audio choice, it lists both, and choosing Russian closes it while the channel plays on. The
     * device decodes MPEG audio (Robolectric has no decoder of its own; without one the chosen
     * track fails to play, and the app restarts the stream, with the same choice, again and again).
     */
    @Test
    public void menuChoosesAudioTrack() {
        mpegAudioDecoder();
        try {
            playFirstChannel();
            State st = AppDriver.server().state();
            // OK takes the typed number at once (alone it would wait 3 s of the looper's time)
            app.type("3").key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
            assertTrue(st.requests().toString(), st.received("GET /media/live/103/"));
            longPressOk();
            assertEquals(java.util.Arrays.asList("Continue watching", "Audio track", "Settings", "Home"), app.texts());
            app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER);
            assertTrue(String.valueOf(app.dialog()), app.dialog() instanceof ag.a24h.dialog.LanguageFragment);
            assertEquals(java.util.Arrays.asList("Audio track", "Russian", "English", "Cancel"), app.texts());

            // English, as the device's language, plays from the start: the choice is Russian
            st.clearRequests();
            app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(5000);
            assertTrue(app.dialog() == null && app.activity() instanceof PlayActivity);
            // the app shows no current track; it plays on without an error or a restart of the stream
            assertFalse(app.texts().toString(), app.texts().contains("The stream could not be played."));
            assertFalse(st.requests().toString(), st.received("GET /channels/103/stream"));
        } finally {
            com.google.android.exoplayer2.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        }
    }

    /** A decoder for MPEG-1 Layer II audio that gives silence; ExoPlayer's cache of decoders is cleared so that it finds it. */
    private static void mpegAudioDecoder() {
        android.media.MediaFormat f = android.media.MediaFormat.createAudioFormat("audio/mpeg-L2", 48000, 2);
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("stub.mp2.decoder").setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                        .newBuilder().setMediaFormat(f).build()).build());
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("audio/mpeg-L2",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(4096, 2304, (in, out) -> out.put(new byte[2304])));
        com.google.android.exoplayer2.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
    }

    /** Holds OK down for a second in the player, which opens its menu (MoreDialog). */
    private void longPressOk() {
        app.longPress(KeyEvent.KEYCODE_DPAD_CENTER).idle(200);
        assertTrue(String.valueOf(app.dialog()), app.dialog() instanceof ag.a24h.dialog.MoreDialog);
    }

    @Test
    public void channelOutsideThePacketsOffersThem() {
        home();
        seenHint();
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_RIGHT)
                .key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitForText("Subscribe to watch Music Box", 5000));
        assertTrue(app.texts().contains("Extra"));
        assertTrue(AppDriver.server().state().received("GET /channels/105/quick_sales_packets"));
        assertFalse(AppDriver.server().state().received("GET /media/live/105/"));
    }

    /** On a new device three stream starts in ten show the hint to open the guide with UP; UP opens it, and the hint comes no more. */
    @Test
    public void firstPlayHintOpensGuideWithUp() {
        home();
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
        State st = AppDriver.server().state();
        for (int i = 0; i < 30 && !(app.dialog() instanceof ag.a24h.dialog.PlayManDialog); i++) {
            String n = i % 2 == 0 ? "2" : "1";
            st.clearRequests();
            // the typed number plays once the app's 3 s input timer ends; the hint comes as its stream starts
            app.type(n).waitFor(() -> app.dialog() instanceof ag.a24h.dialog.PlayManDialog || st.received("GET /media/live/10" + n + "/"), 10000);
        }
        assertTrue(String.valueOf(app.dialog()), app.dialog() instanceof ag.a24h.dialog.PlayManDialog);
        app.key(KeyEvent.KEYCODE_DPAD_UP).idle(1000);
        assertTrue(String.valueOf(app.dialog()), app.dialog() instanceof ag.a24h.epg.EpgDialog);
        assertTrue(ag.common.tools.GlobalVar.GlobalVars().getPrefBoolean("save_show_epg", false));
    }
}
