package ag.start;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ag.a24h.home.HomeActivity;
import ag.a24h.pages.ProfileActivity;
import ag.common.tools.GlobalVar;
import ag.stub.server.Grants;
import ag.stub.server.State;

/**
 * Base of the tests that run the app from its start: the server's replacement is up before
 * Robolectric creates the Application (which already sends requests), and the activities that
 * are still open are closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppDriver.TV)
public abstract class AppTest {
    protected final AppDriver app = new AppDriver();

    @BeforeClass
    public static void startServer() {
        AppDriver.server();
    }

    /** The seed account of the server's replacement (stubs/server/data/accounts.json). */
    protected static final String CONTRACT = "100200";
    protected static final String PASSWORD = "4321";

    /**
     * Behind the tariff check: the test alone gives the seed account its base subscription, then
     * signs in and enters the first profile, which opens the home screen.
     */
    protected void home() {
        Grants.giveBaseSubscription(AppDriver.server().state(), CONTRACT);
        app.signIn(CONTRACT, PASSWORD);
        profileChoice();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        if (!app.waitFor(() -> app.activity() instanceof HomeActivity, 10000)) {
            throw new AssertionError("not home: " + app.activity() + " " + app.texts());
        }
        app.idle(3000);
    }

    /** Waits for the profile choice, until it lists the account's profile and a profile has the focus. */
    protected boolean profileChoice() {
        return app.waitFor(() -> app.activity() instanceof ProfileActivity && app.texts().contains("Main")
                && app.frontView().findFocus() != null, 10000);
    }

    /** The ts of the last archive stream asked for channel 101 (the first channel), or 0. */
    protected static long archiveTs(State st) {
        long ts = 0;
        for (String r : st.requests()) {
            if (r.startsWith("GET /channels/101/stream") && r.contains("&ts=")) ts = Long.parseLong(r.replaceAll(".*&ts=(\\d+).*", "$1"));
        }
        return ts;
    }

    /** The first-play hint (PlayManDialog) comes at random on a stream start until the guide has once been opened with UP: this user has. */
    protected static void seenHint() {
        GlobalVar.GlobalVars().setPrefBoolean("save_show_epg", true);
    }

    /** Home for a user who has seen the first-play hint, then the first channel of home's channel row (City News) in the player. */
    protected void playFirstChannel() {
        home();
        seenHint();
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(2000);
    }

    @After
    public void closeApp() {
        app.close();
        AppDriver.restartServer();
    }
}
