/*
 * Drives the sign-in form with remote keys to check the close prompt: Back raises it, OK on its
 * default focus dismisses it with the activity still open, and a second Back followed by Left then
 * OK finishes the activity.
 */
package ag.a24h;

import android.view.KeyEvent;

import org.junit.Test;

import ag.start.AppTest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Back on the sign-in form asks before closing the app; "No" keeps it open. */
public class ExitTest extends AppTest {

    @Test
    public void backAsksThenClosesTheApp() {
        app.start().waitForText("Next", 5000);
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.texts().toString(), app.texts().contains("Close the application?"));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(app.activity());
        assertNull(app.dialog());
        // Left moves focus off the default choice, so this OK confirms closing and leaves no
        // activity.
        app.key(KeyEvent.KEYCODE_BACK).key(KeyEvent.KEYCODE_DPAD_LEFT).key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(app.activity());
    }
}
