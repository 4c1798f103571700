/*
 * Drives the main menu through the shared app driver and checks where each entry leads. menu()
 * opens the menu from the home with Back, and down(n) moves n rows and presses OK. Each test then
 * checks the class of the front activity and the action or extras of its intent. Tests that visit
 * a second entry first finish the opened activity and idle, so the menu dialog is in front again.
 * The next down(n) then counts from wherever the menu's focus is at that point.
 */
package ag.a24h.dialog;

import android.view.KeyEvent;

import org.junit.Test;

import ag.a24h.PlayActivity;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.search.SearchActivity;
import ag.start.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Back on the home opens the main menu; each of its entries opens its screen. */
public class MainMenuTest extends AppTest {

    /**
     * Needs a fresh home screen. The assertion makes sure the following keys reach the menu dialog
     * and not the home rows.
     */
    private void menu() {
        home();
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.dialog() instanceof MainMenuDialog);
    }

    /**
     * The Down presses are sent without waiting; only OK is followed by a one-second idle, so the
     * chosen screen has started before the caller asserts on it.
     */
    private void down(int n) {
        for (int i = 0; i < n; i++) app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
    }

    @Test
    public void menuListsTheFiltersAndOpensLive() {
        menu();
        // containsAll checks only that the labels are present, not their order.
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("On air", "Search", "Movies", "Music", "Films", "Series")));
        down(2);
        assertEquals(PlayActivity.class, app.activity().getClass());
        // The live entry is told apart from other ways into PlayActivity by this intent action.
        assertEquals("CATALOG", app.activity().getIntent().getAction());
    }

    @Test
    public void searchThenAProgrammeFilter() {
        menu();
        down(3);
        assertEquals(SearchActivity.class, app.activity().getClass());
        app.activity().finish();
        // Idling after finish lets the menu dialog come back in front; the next assertion depends
        // on that.
        app.idle(1000);
        assertTrue(app.dialog() instanceof MainMenuDialog);
        down(2);
        assertEquals(BrowserFilterActivity.class, app.activity().getClass());
        assertEquals(12, app.activity().getIntent().getLongExtra("filter_id", 0));
        assertEquals("program", app.activity().getIntent().getStringExtra("filter_type"));
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Sport", "Football", "Replays")));
    }

    /** A video filter with subfilters opens the VOD catalogue, another one the filter browser. */
    @Test
    public void videoFilters() {
        menu();
        down(9);
        assertEquals(ag.a24h.VodActivity.class, app.activity().getClass());
        // The VOD catalogue reads its filter from the "filter" extra, while the filter browser
        // uses "filter_id" and "filter_type".
        assertEquals(21, app.activity().getIntent().getLongExtra("filter", 0));
        app.activity().finish();
        app.idle(1000);
        down(1);
        assertEquals(BrowserFilterActivity.class, app.activity().getClass());
        assertEquals(22, app.activity().getIntent().getLongExtra("filter_id", 0));
        assertEquals("video", app.activity().getIntent().getStringExtra("filter_type"));
    }

    @Test
    public void backAsksToExitArrowsOpenAndCloseProfileOpens() {
        menu();
        app.key(KeyEvent.KEYCODE_BACK).idle(500);
        assertTrue(app.texts().toString(), app.texts().contains("Close the application?"));
        // Back leaves the prompt (the menu handles the key's down and its up: a prompt for each)
        for (int i = 0; i < 3 && app.texts().contains("Close the application?"); i++) app.key(KeyEvent.KEYCODE_BACK).idle(300);
        // No dialog is left open, neither the prompt nor the menu.
        assertTrue(app.dialog() == null);
        // Left from the first card opens the menu too, Right closes it
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(app.dialog() instanceof MainMenuDialog);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(app.dialog() == null);
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        // The menu opened with Left takes the same down(n) as one opened with Back.
        down(1);
        assertEquals(ProfileActivity.class, app.activity().getClass());
    }
}
