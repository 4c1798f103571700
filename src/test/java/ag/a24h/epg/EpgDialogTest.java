package ag.a24h.epg;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

import java.time.LocalDate;

import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertTrue;

/** The EPG over the player lists the day's schedule, a past programme plays from the archive and resumes. */
public class EpgDialogTest extends AppTest {

    /** UP in the player opens the guide; it is used once it lists the channel's schedule. */
    private void openGuide() {
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.dialog() instanceof EpgDialog
                && app.texts().contains("Morning News") && app.texts().contains("Football Weekly"), 10000));
        app.idle(1000);
    }

    /** RIGHT from the channels into the day's list, on the programme now on air. */
    private void intoSchedule() {
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(app.waitFor(this::onProgramme, 10000));
        app.idle(1500);
    }

    /** The focus is on a programme of the day's list. */
    private boolean onProgramme() {
        View focus = app.frontView().findFocus();
        return focus != null && focus.getId() == ag.a24h.R.id.mainHolder;
    }

    @Test
    public void daysScheduleListedAndPastProgrammePlaysFromArchive() {
        playFirstChannel();
        State st = AppDriver.server().state();
        openGuide();
        assertTrue(st.received("GET /channels/101/schedule?") && st.requests().toString().contains("date=" + LocalDate.now()));

        // into the day's list (on the programme now on air), one up to the one before, OK
        intoSchedule();
        app.key(KeyEvent.KEYCODE_DPAD_UP).idle(500);
        // past midnight, over the line of the day between the two
        if (!onProgramme()) app.key(KeyEvent.KEYCODE_DPAD_UP).idle(500);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(st.requests().toString(), app.waitFor(() -> st.received("GET /schedules/101_"), 10000));
        assertTrue(st.requests().toString(), app.waitFor(() -> archiveTs(st) > 0, 10000));
        long ts = archiveTs(st);
        assertTrue(st.requests().toString(), app.waitFor(() -> st.received("GET /media/live/101/stream.ts?ts=" + ts), 10000));
        assertTrue(String.valueOf(ts), ts < System.currentTimeMillis() / 1000 - 60);

        // watched 10 minutes of it before: chosen again, it offers to continue from there
        st.setScheduleHistory(CONTRACT, "101_" + ts, 600);
        // the guide opens again on the programme that plays
        openGuide();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(String.valueOf(app.dialog()), app.waitFor(() -> app.dialog() instanceof ag.a24h.epg.dialog.ScheduleContinueDialog, 10000));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(st.requests().toString(), app.waitFor(() -> st.received("GET /media/live/101/stream.ts?ts=" + (ts + 600)), 10000));
    }

    /** A long press on a channel of the guide offers its management; "Add to favourites" adds it. */
    @Test
    public void longPressOnChannelAddsItToFavourites() {
        playFirstChannel();
        openGuide();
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
        openGuide();
        intoSchedule();
        app.longPress(KeyEvent.KEYCODE_DPAD_CENTER).idle(200);
        assertTrue(String.valueOf(app.dialog()), app.dialog() instanceof ag.a24h.epg.dialog.ScheduleStartDialog);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
        long start = archiveTs(st);
        assertTrue(st.requests().toString(), start > 0);
        long ago = System.currentTimeMillis() / 1000 - start;
        // the programme on air began within its longest slot (90 minutes) and on a whole minute
        assertTrue(String.valueOf(start), ago >= 0 && ago <= 90 * 60 && start % 60 == 0);
    }
}
