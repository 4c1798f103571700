/*
 * Opens the "Movies" programme filter through the MainMenu helper and checks the filter dialog,
 * the paged list and the return to the dialog. Moving to Documentary should load its programmes in
 * two pages. requested() checks both page requests in the stub server's log. The activity's list
 * field should then hold both pages merged.
 */
package ag.a24h.filters;

import android.view.KeyEvent;

import org.junit.Test;

import ag.a24h.MainMenu;
import ag.a24h.dialog.FilterDialog;
import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Programme filters from the main menu: the filter menu, a list of more than one page, the menu again. */
public class BrowserFilterActivityTest extends AppTest {

    @Test
    public void programmeFilterPagesThroughItsList() {
        home();
        MainMenu.open(app, "Movies");
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof BrowserFilterActivity);
        assertTrue(app.dialog() instanceof FilterDialog);
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Drama", "Detective", "Documentary")));

        // Documentary holds 24 programmes: page 1 (21) and page 2 (3)
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).idle(3000);
        assertEquals("Documentary", MainMenu.focused(app));
        // The second page starts at offset 21, right after the 21 items of the first.
        assertTrue(requested("filters=113", "offset=0") && requested("filters=113", "offset=21"));
        // Both pages end up in one array: 21 + 3 = 24.
        assertEquals(24, ((BrowserFilterActivity) app.activity()).list.length);

        app.key(KeyEvent.KEYCODE_DPAD_RIGHT).idle(500);
        assertTrue(app.texts().toString(), app.texts().contains("Wild North, part 1"));
        // Seven Down presses move 21 items, three per row, from part 1 to part 22, which only the
        // second page supplies.
        for (int i = 0; i < 7; i++) app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(app.texts().toString(), app.texts().contains("Wild North, part 22"));

        // Left in the first column opens the filter menu again
        app.key(KeyEvent.KEYCODE_DPAD_LEFT).idle(500);
        assertTrue(app.dialog() instanceof FilterDialog);
        assertEquals("Documentary", MainMenu.focused(app));
    }

    /**
     * Every part must appear in one and the same GET /programs request; parts found across
     * different requests do not count.
     */
    private static boolean requested(String... parts) {
        for (String r : AppDriver.server().state().requests()) {
            boolean all = r.startsWith("GET /programs?");
            // Once all turns false, it stays false for the rest of the parts of that request.
            for (String p : parts) all &= r.contains(p);
            if (all) return true;
        }
        return false;
    }
}
