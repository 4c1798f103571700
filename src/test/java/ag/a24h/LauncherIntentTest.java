package ag.a24h;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import ag.a24h.dialog.NotificationDialog;
import ag.a24h.home.HomeActivity;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.search.SearchActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each intent that the TV launcher (channel rows, previews, watch-next, recommendations,
 * pushes) sends to the launcher activity opens its screen, for a device that has signed in.
 */
public class LauncherIntentTest extends AppTest {

    private static final String APP = "content://ag.gorod.tv/";

    private static Intent intent(String action, String path) {
        Intent i = new Intent(action);
        if (path != null) i.setData(Uri.parse(APP + path));
        return i;
    }

    /** Sends the intent to the launcher activity and waits for the screen it should open. */
    private Activity open(Intent intent, Class<? extends Activity> screen) {
        app.start(intent);
        return waitFor(intent, screen);
    }

    /** The screens opened so far: one of them that comes to the front again is not the new one. */
    private final Set<Activity> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    private Activity waitFor(Intent intent, Class<? extends Activity> screen) {
        for (int i = 0; i < 100 && !(screen.isInstance(app.activity()) && !seen.contains(app.activity())); i++) {
            // a start that asks for the profile first: the person takes the first one
            if (app.activity() instanceof ProfileActivity && app.texts().size() > 0) app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            app.idle(100);
        }
        Activity a = app.activity();
        assertTrue(intent + " opened " + a, screen.isInstance(a) && seen.add(a));
        return a;
    }

    @Test
    public void eachLauncherIntentOpensItsScreen() {
        long ts = System.currentTimeMillis() / 1000 - 3600;
        Object[][] table = {
                {intent("CHANNEL", "channel/103"), PlayActivity.class},
                {intent("SCHEDULE", "schedule/103/" + ts), PlayActivity.class},
                {intent("CATALOG", null), PlayActivity.class},
                {intent("VIDEO", "video/1"), SingleActivity.class},
                {intent("VIDEO", "video/3"), MultiActivity.class},
                {intent("VIDEOPLAY", "video/3/302/120"), VodActivity.class},
                {intent("PREVIEW", "program/1"), PreviewActivity.class},
                {intent("SEARCH", null), SearchActivity.class},
                {intent("SETTINGS", null), Settings2Activity.class},
                {intent("PACKET", "packet/2"), Settings2Activity.class},
                {intent("PROFILE_TYPE", "profile_type/2"), HomeActivity.class},
                {intent("GIFT", null).putExtra("price", 150f), Settings2Activity.class},
                {intent("PROMO_KEY", "promo_key/5"), HomeActivity.class},
        };
        home();
        seen.add(app.activity());
        // a push's launcher card: the main screen, then the push's dialog over it (a push that
        // came while the start or profile screen was in front waits a minute of real time); Back closes it
        open(intent("NOTIFICATION", "notification/77").putExtra("notification",
                "{\"id\":77,\"title\":\"Cinema HD is free\",\"body\":\"This week\",\"destination\":{\"id\":103,\"type\":\"channel\"}}"),
                HomeActivity.class);
        assertTrue(app.texts().toString(), app.waitForText("Cinema HD is free", 90000));
        assertTrue(String.valueOf(app.dialog()), app.dialog() instanceof NotificationDialog);
        app.key(KeyEvent.KEYCODE_BACK);
        for (Object[] row : table) {
            Intent in = (Intent) row[0];
            Activity a = open(in, (Class<? extends Activity>) row[1]);
            if (a instanceof Settings2Activity) {
                int page = a.getIntent().getIntExtra("page", -1);
                assertEquals(in.getAction(), "SETTINGS".equals(in.getAction()) ? 0 : "GIFT".equals(in.getAction()) ? 3 : 202, page);
            }
        }
        assertTrue(AppDriver.server().state().received("GET /channels/103/stream"));
        assertTrue(AppDriver.server().state().received("POST /users/self/profiles"));
    }
}
