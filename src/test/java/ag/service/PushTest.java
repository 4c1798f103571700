/*
 * Feeds a push token and messages to the messaging service as the host would. Checks that the
 * token reaches the server's device record, that a message with no type shows nothing, and that a
 * channel message shows NotificationDialog. OK on that dialog opens PlayActivity, which asks for
 * channel 103's stream.
 */
package ag.service;

import android.os.Bundle;
import android.view.KeyEvent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import ag.a24h.PlayActivity;
import ag.a24h.api.Device;
import ag.a24h.dialog.NotificationDialog;
import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A push as the host hands it to the messaging service, its dialog and its destination. */
public class PushTest extends AppTest {

    /**
     * A null type leaves the key out of the bundle, rather than storing null.
     */
    private static RemoteMessage push(String type, String value) {
        Bundle b = new Bundle();
        b.putString("from", "/topics/all_users");
        if (type != null) b.putString("type", type);
        b.putString("value", value);
        b.putString("notification_title", "Cinema HD is free this week");
        b.putString("description", "Watch it now");
        b.putString("id", "77");
        return new RemoteMessage(b);
    }

    @Test
    public void pushShowsItsDialogAndOpensItsChannel() {
        a24hFireBaseMassagingService service = Robolectric.setupService(a24hFireBaseMassagingService.class);
        // The token is handed over before home(), and is looked for only afterwards.
        service.onNewToken("push-token-1");
        home();
        String sent = AppDriver.server().state().deviceNotification(Device.device.id);
        // String.valueOf keeps the message readable when no record exists.
        assertTrue(String.valueOf(sent), sent != null && sent.contains("push-token-1") && sent.contains("android_stb"));

        // a message without a type is dropped
        service.onMessageReceived(push(null, "103"));
        // Two seconds are long enough for a dialog to show, so an absent one means the message was
        // dropped.
        app.idle(2000);
        assertNull(app.dialog());

        service.onMessageReceived(push("channel", "103"));
        app.idle(2000);
        assertTrue(String.valueOf(app.dialog()), app.dialog() instanceof NotificationDialog);
        assertTrue(app.texts().toString(), app.texts().contains("Cinema HD is free this week"));
        // The centre key presses the dialog's focused button.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).idle(3000);
        assertTrue(String.valueOf(app.activity()), app.activity() instanceof PlayActivity);
        assertTrue(AppDriver.server().state().received("GET /channels/103/stream"));
    }
}
