package ag.a24h.views;

import android.view.KeyEvent;

import org.junit.Test;

import ag.a24h.PlayActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home's promo banners run their Destination: a text page, a channel, a packet. */
public class PromoTest extends AppTest {

    @Test
    public void textPromoOpensThePromoPage() {
        home();
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertEquals(PromoActivity.class, app.activity().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("About the service"));
        assertTrue(app.texts().contains("Channels, the archive and films on every TV of your home."));
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_BACK).idle(500);
        assertEquals(ag.a24h.home.HomeActivity.class, app.activity().getClass());
    }

    @Test
    public void channelPromoPlaysTheChannel() {
        home();
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertEquals(PlayActivity.class, app.activity().getClass());
        assertEquals(103, app.activity().getIntent().getIntExtra("channel_id", 0));
    }

    @Test
    public void packetPromoOpensTheSubscriptionPage() {
        home();
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1500);
        assertTrue(AppDriver.server().state().received("GET /packets/3"));
        assertEquals(Settings2Activity.class, app.activity().getClass());
        assertEquals(202, app.activity().getIntent().getIntExtra("page", 0));
    }

    /** The last row: an image banner opens the promo page's image, a promo key is sent, a filter banner opens the filter browser. */
    @Test
    public void imageKeyAndFilterPromos() {
        home();
        for (int i = 0; i < 7; i++) app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_RIGHT)
                .key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertEquals(PromoActivity.class, app.activity().getClass());
        assertTrue(app.activity().findViewById(ag.a24h.R.id.imageMain).isShown());
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(500);   // a click on the image closes the page
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        // a promo key banner: the server alone decides, and no key is valid
        assertTrue(AppDriver.server().state().received("POST /users/self/promokeys"));
        assertTrue(app.texts().toString(), app.texts().contains("Promo code not accepted"));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).key(KeyEvent.KEYCODE_DPAD_LEFT).key(KeyEvent.KEYCODE_DPAD_LEFT)
                .key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertEquals(ag.a24h.filters.BrowserFilterActivity.class, app.activity().getClass());
        assertEquals(12, app.activity().getIntent().getLongExtra("filter_id", 0));
    }
}
