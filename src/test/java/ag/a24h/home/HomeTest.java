package ag.a24h.home;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ag.a24h.PlayActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v5.program.ProgramActivity;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home rows from GET filters and filters/{id}, the catalogue load, a click on a card. */
public class HomeTest extends AppTest {

    @Test
    public void rowsShowTheServersDataAndAChannelCardPlaysIt() {
        DataMain.instance().setLoadMetaData(false);   // as in a new process: statics outlive the tests before
        home();
        assertTrue(app.texts().toString(), app.waitForText("Night Detective", 5000));
        assertTrue(app.texts().contains("Popular programmes"));
        State st = server().state();
        for (String call : new String[]{"GET /filters?", "GET /filters/31?", "GET /filters/33?",
                "GET /users/self/programs/recommended", "GET /channels/categories", "GET /users/self/channels?",
                "GET /users/self/videos?", "GET /packets?", "GET /programs/filters", "GET /videos/filters"}) {
            assertTrue(call, st.received(call));
        }
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // the channel cards share one presenter, so the row recycles their views
        android.view.ViewParent row = app.frontView().findFocus().getParent();
        while (!(row instanceof RecyclerView)) row = row.getParent();
        RecyclerView.Adapter<?> cards = ((RecyclerView) row).getAdapter();
        assertEquals(cards.getItemViewType(0), cards.getItemViewType(1));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertEquals(PlayActivity.class, app.activity().getClass());
        assertEquals(101, app.activity().getIntent().getIntExtra("channel_id", 0));
    }

    /** The programme card lists the programme's airings, each with its channel; a film opens the video card. */
    @Test
    public void programmeAndFilmCardsOpen() {
        home();
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN)
                .key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertEquals(ProgramActivity.class, app.activity().getClass());
        Intent in = app.activity().getIntent();
        assertEquals(5, in.getIntExtra("program_id", 0));
        assertTrue(server().state().received("GET /programs/5/schedule"));
        assertTrue(app.texts().toString(), app.texts().contains("HD"));
        // the next row: a film opens its card
        app.activity().finish();
        app.idle(1000).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertEquals(ag.a24h.v5.archive.SingleActivity.class, app.activity().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("Mountain Tale"));
    }

    private static ag.stub.server.StubServer server() {
        return ag.start.AppDriver.server();
    }
}
