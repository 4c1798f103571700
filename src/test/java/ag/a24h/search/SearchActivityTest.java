package ag.a24h.search;

import android.view.KeyEvent;

import org.junit.Test;

import ag.a24h.MainMenu;
import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Search from the main menu, typed on a keyboard and the on-screen one: GET search with the text, results in the grid. */
public class SearchActivityTest extends AppTest {

    @Test
    public void searchFindsTheMatchingItemsAndNoneForAnUnknownWord() {
        home();
        MainMenu.open(app, "Search");
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof SearchActivity);

        // "new" on a keyboard, then "s" from the on-screen keyboard: Latin tab, down from A to S
        app.type("new");
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("ABC", MainMenu.focused(app));
        for (int i = 0; i < 4; i++) app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("S", MainMenu.focused(app));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
        assertTrue(AppDriver.server().state().received("GET /search?") && requested("text=news"));
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Morning News", "Evening News")));

        app.type("zz").idle(2000);
        assertTrue(requested("text=newszz"));
        assertFalse(app.texts().toString(), app.texts().contains("Morning News") || app.texts().contains("Evening News"));
    }

    private static boolean requested(String part) {
        for (String r : AppDriver.server().state().requests()) if (r.startsWith("GET /search?") && r.toLowerCase().contains(part)) return true;
        return false;
    }
}
