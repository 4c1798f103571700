package ag.a24h.v5.program;

import android.view.KeyEvent;

import org.junit.Test;

import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertTrue;

/** J19: the programme card from home shows its airings, and its favourite is added and removed. */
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

        app.key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertTrue(app.texts().toString(), app.texts().contains("Remove from favourites"));
        assertTrue(st.received("POST /users/self/favorites"));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertTrue(app.texts().toString(), app.texts().contains("Add to favourites"));
        assertTrue(st.received("DELETE /users/self/favorites/"));
    }
}
