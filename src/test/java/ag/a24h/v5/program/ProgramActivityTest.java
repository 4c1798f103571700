package ag.a24h.v5.program;

import android.view.KeyEvent;

import org.junit.Test;

import ag.a24h.views.InfoActivity;
import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertTrue;

/** The programme card from home shows its airings, its favourite is added and removed, and its long description opens whole. */
public class ProgramActivityTest extends AppTest {

    @Test
    public void cardShowsAiringsAndFavouriteToggles() {
        home();
        State st = AppDriver.server().state();
        // down past the promos and the channels to "Popular programmes": The Long Road
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN)
                .key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof ProgramActivity);
        assertTrue(st.received("GET /programs/5/schedule"));
        // the card's title, then one card per airing (Cinema HD airs it every day)
        assertTrue(app.texts().toString(), app.texts().stream().filter("The Long Road"::equals).count() > 2);

        // the description, too long for the card, has the focus and opens whole on its own page
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof InfoActivity);
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.endsWith("The road takes him a whole summer.")));
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof ProgramActivity);

        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertTrue(app.texts().toString(), app.texts().contains("Remove from favourites"));
        assertTrue(st.received("POST /users/self/favorites"));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertTrue(app.texts().toString(), app.texts().contains("Add to favourites"));
        assertTrue(st.received("DELETE /users/self/favorites/"));
    }
}
