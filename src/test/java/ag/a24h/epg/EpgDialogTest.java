package ag.a24h.epg;

import android.view.KeyEvent;

import org.junit.Test;

import java.time.LocalDate;

import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertTrue;

/** J18: the EPG over the player lists the day's schedule, a past programme plays from the archive and resumes. */
public class EpgDialogTest extends AppTest {

    @Test
    public void daysScheduleListedAndPastProgrammePlaysFromArchive() {
        playFirstChannel();
        State st = AppDriver.server().state();
        // UP in the player opens the guide
        app.key(KeyEvent.KEYCODE_DPAD_UP).idle(3000);
        assertTrue(String.valueOf(app.dialog()), app.dialog() instanceof EpgDialog);
        assertTrue(st.received("GET /channels/101/schedule?") && st.requests().toString().contains("date=" + LocalDate.now()));
        assertTrue(app.texts().toString(), app.texts().contains("Morning News") && app.texts().contains("Football Weekly"));

        // into the day's list (on the programme now on air), one up to the one before, OK
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT).idle(1500).key(KeyEvent.KEYCODE_DPAD_UP).idle(500);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        assertTrue(st.requests().toString(), st.received("GET /schedules/101_"));
        String archive = null;
        for (String r : st.requests()) if (r.startsWith("GET /channels/101/stream") && r.contains("&ts=")) archive = r;
        assertTrue(st.requests().toString(), archive != null);
        String ts = archive.replaceAll(".*[?&]ts=(\\d+).*", "$1");
        assertTrue(st.requests().toString(), st.received("GET /media/live/101/stream.ts?ts=" + ts));
        assertTrue(ts, Long.parseLong(ts) < System.currentTimeMillis() / 1000 - 60);

        // watched 10 minutes of it before: chosen again, it offers to continue from there
        st.setScheduleHistory(CONTRACT, "101_" + ts, 600);
        // the guide opens again on the programme that plays
        app.key(KeyEvent.KEYCODE_DPAD_UP).idle(3000).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertTrue(String.valueOf(app.dialog()), app.dialog() instanceof ag.a24h.epg.dialog.ScheduleContinueDialog);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
        assertTrue(st.requests().toString(), st.received("GET /media/live/101/stream.ts?ts=" + (Long.parseLong(ts) + 600)));
    }

    /** A long press on a channel of the guide offers its management; "Add to favourites" adds it. */
    @Test
    public void longPressOnChannelAddsItToFavourites() {
        playFirstChannel();
        app.key(KeyEvent.KEYCODE_DPAD_UP).idle(3000);
        app.longPress(KeyEvent.KEYCODE_DPAD_CENTER).idle(200);
        assertTrue(app.texts().toString(), app.texts().contains("Add to favourites"));
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        State st = AppDriver.server().state();
        assertTrue(st.requests().toString(), st.received("POST /users/self/favorites"));
    }

    /** A long press on the programme on air offers to play it from its beginning (ScheduleStartDialog). */
    @Test
    public void longPressOnProgrammeOnAirPlaysItFromTheBeginning() {
        playFirstChannel();
        State st = AppDriver.server().state();
        app.key(KeyEvent.KEYCODE_DPAD_UP).idle(3000).key(KeyEvent.KEYCODE_DPAD_RIGHT).idle(1500);
        app.longPress(KeyEvent.KEYCODE_DPAD_CENTER).idle(200);
        assertTrue(String.valueOf(app.dialog()), app.dialog() instanceof ag.a24h.epg.dialog.ScheduleStartDialog);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
        String start = null;
        for (String r : st.requests()) if (r.startsWith("GET /channels/101/stream") && r.contains("&ts=")) start = r.replaceAll(".*&ts=(\\d+).*", "$1");
        assertTrue(st.requests().toString(), start != null);
        long ago = System.currentTimeMillis() / 1000 - Long.parseLong(start);
        // the programme on air began within its longest slot (90 minutes) and on a whole minute
        assertTrue(start, ago >= 0 && ago <= 90 * 60 && Long.parseLong(start) % 60 == 0);
    }
}
