package ag.a24h.search;

import org.junit.Test;

import ag.a24h.MainMenu;
import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Search from the main menu, typed on a keyboard: GET search with the text, results in the grid. */
public class SearchActivityTest extends AppTest {

    @Test
    public void searchFindsTheMatchingItemsAndNoneForAnUnknownWord() {
        home();
        MainMenu.open(app, "Search");
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof SearchActivity);

        app.type("news").idle(2000);
        assertTrue(AppDriver.server().state().received("GET /search?") && requested("text=news"));
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Morning News", "Evening News")));

        app.type("zz").idle(2000);
        assertTrue(requested("text=newszz"));
        assertFalse(app.texts().toString(), app.texts().contains("Morning News") || app.texts().contains("Evening News"));
    }

    private static boolean requested(String part) {
        for (String r : AppDriver.server().state().requests()) if (r.startsWith("GET /search?") && r.contains(part)) return true;
        return false;
    }
}
