package ag.a24h;

import android.view.KeyEvent;

import org.junit.Test;

import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Video on demand from the main menu: the catalogue, the video card, playback with resume, a locked source. */
public class VodTest extends AppTest {
    private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

    /** Films (a catalogue of sub-filters) -> Adventure: the grid holds the videos of that filter. */
    @Test
    public void catalogueListsTheVideosOfAFilter() {
        home();
        MainMenu.open(app, "Films");
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof VodActivity);
        assertEquals("Adventure", MainMenu.focused(app));
        assertTrue(app.texts().contains("Drama"));

        app.key(OK).idle(3000);
        assertTrue(app.activity() instanceof BrowserFilterActivity);
        assertTrue(server().received("GET /videos?") && requested("GET /videos?", "filters=211"));
        app.key(RIGHT).idle(500);
        assertTrue(app.texts().toString(), app.texts().contains("Mountain Tale"));
        app.key(RIGHT);
        assertTrue(app.texts().toString(), app.texts().contains("Desert Line"));
    }

    /** Series -> a series opens its card with the episodes of both seasons; it becomes a favourite. */
    @Test
    public void videoCardShowsEpisodesAndTakesAFavourite() {
        home();
        MainMenu.open(app, "Series");
        app.key(RIGHT).idle(500).key(OK).idle(3000);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof MultiActivity);
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList(
                "Station Seven", "Season 1, episode 1", "Season 1, episode 2", "Season 2, episode 1", "Season 2, episode 2")));

        app.key(RIGHT).key(OK).idle(1500);
        assertTrue(server().received("POST /users/self/favorites"));
        assertTrue(app.texts().toString(), app.texts().contains("Remove from favourites"));
    }

    /** A film watched to 30 minutes earlier: Continue starts the stream there and the position is stored. */
    @Test
    public void filmResumesFromTheStoredPosition() {
        server().addVideoHistory(CONTRACT, 1, 0, 1800);
        home();
        openFilm(0);
        assertTrue(app.activity() instanceof SingleActivity);
        app.key(OK).idle(2000);
        assertNotNull("no continue dialog", app.dialog());
        assertEquals("Continue from 30 minutes", MainMenu.focused(app));

        app.key(OK).idle(1500);
        // the position shown is the stored one (a second may have played already)
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("0:30:0")));
        assertTrue(server().received("GET /media/vod/1/0/seg-300.ts"));
        assertTrue(server().received("PATCH /users/self/history/"));
    }

    /** An episode stopped at 10 minutes: Continue plays the episode's stream from there. */
    @Test
    public void episodeResumesFromTheStoredPosition() {
        server().addVideoHistory(CONTRACT, 3, 302, 600);
        // a new process: no stream is left from a test before (Robolectric keeps the app's statics)
        ag.a24h.v4.vod.VodPlayerBase.stream = null;
        home();
        MainMenu.open(app, "Series");
        app.key(RIGHT).idle(500).key(OK).idle(3000);
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(RIGHT);
        app.key(OK).idle(2000);
        assertEquals("Continue from 10 minutes", MainMenu.focused(app));
        app.key(OK).idle(1500);
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("0:10:0")));
        for (int i = 0; i < 20 && !server().received("GET /media/vod/3/302/seg-100.ts"); i++) app.idle(250);
        assertTrue(server().requests().toString(), server().received("GET /media/vod/3/302/seg-100.ts"));
    }

    /** A film of a source the account has not bought: Play offers the source's packet, no stream is asked for. */
    @Test
    public void lockedSourceOffersItsPacket() {
        home();
        openFilm(1);
        app.key(OK).idle(2000);
        assertTrue(server().received("GET /videos/sources/2/quick_sales_packets"));
        assertTrue(app.texts().toString(), app.texts().contains("Premium Cinema"));
        assertFalse(server().received("GET /videos/5/stream"));
    }

    /** Films -> Adventure -> the n-th video of the grid, whose card opens. */
    private void openFilm(int n) {
        MainMenu.open(app, "Films");
        app.key(OK).idle(3000).key(RIGHT).idle(500);
        for (int i = 0; i < n; i++) app.key(RIGHT);
        app.key(OK).idle(3000);
    }

    private static ag.stub.server.State server() {
        return AppDriver.server().state();
    }

    private static boolean requested(String prefix, String part) {
        for (String r : server().requests()) if (r.startsWith(prefix) && r.contains(part)) return true;
        return false;
    }
}
