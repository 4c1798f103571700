package ag.a24h.common;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;

import java.time.Duration;

import ag.start.AppDriver;
import ag.start.AppTest;
import ag.stub.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages of the account, polled by every screen (EventsActivity.checkMessage). */
public class UserMessageTest extends AppTest {

    /** Lets the poll's minutes pass at once, then real time for the server's answer. */
    private void minutes(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(n));
        app.idle(2000);
    }

    private long deletes(State st) {
        return st.requests().stream().filter(r -> r.startsWith("DELETE /users/self/messages/")).count();
    }

    @Test
    public void messagesAreShownOneByOneAndDeletedWhenClosed() {
        State st = AppDriver.server().state();
        st.addMessage(CONTRACT, "Maintenance", "The service pauses tonight.");
        st.addMessage(CONTRACT, "New films", "Ten new films this week.");
        home();
        assertFalse(app.texts().contains("Maintenance"));
        minutes(1);
        assertTrue(st.received("GET /users/self/messages"));
        assertTrue(app.texts().toString(), app.texts().contains("Maintenance"));
        assertTrue(app.texts().contains("The service pauses tonight."));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(1000);
        assertEquals(1, deletes(st));
        assertFalse(app.texts().contains("Maintenance"));

        // the next message comes with the next poll, a quarter of an hour later; Back closes it too
        minutes(15);
        assertTrue(app.texts().toString(), app.texts().contains("New films"));
        app.key(KeyEvent.KEYCODE_BACK).idle(1000);
        assertEquals(2, deletes(st));
        assertFalse(app.texts().contains("New films"));
    }
}
