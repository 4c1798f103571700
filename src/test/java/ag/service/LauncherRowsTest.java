/*
 * Checks that the app writes its rows to the TV launcher. Insert statements recorded by
 * Robolectric's resolver are counted per TvContract table. First initChannels writes a channel.
 * Then a topic push adds a watch-next programme. After a boot broadcast, an alarm runs a service
 * that fetches recommendations, writes a second channel and previews, and posts notifications. The
 * steps share one resolver, so each count includes every earlier insert.
 */
package ag.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ag.a24h.a24hApplication;
import ag.start.AppDriver;
import ag.start.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's rows on the TV launcher: its channel, watch-next, previews and recommendations. */
public class LauncherRowsTest extends AppTest {

    /**
     * Counts every recorded insert whose URI starts with the table's URI, so inserts to a single
     * row's URI under that table count as well.
     */
    private static long inserts(Uri table) {
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        return shadowOf(r).getInsertStatements().stream()
                .filter(s -> s.getUri().toString().startsWith(table.toString())).count();
    }

    @Test
    public void channelWatchNextAndRecommendationRowsAreWritten() {
        Application ctx = RuntimeEnvironment.getApplication();
        // Robolectric's UiModeManager does not take the television qualifier: on a TV the
        // Application's start makes its launcher channel, as initChannels does here
        shadowOf((UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        ((a24hApplication) ctx).initChannels();
        // One channel before home(), written by initChannels alone.
        assertEquals(1, inserts(TvContract.Channels.CONTENT_URI));
        home();
        // a push to a topic is put in the launcher's watch-next row
        Bundle b = new Bundle();
        // The topic sender, as a push to a topic carries it.
        b.putString("from", "/topics/all_users");
        b.putString("type", "channel");
        b.putString("value", "103");
        b.putString("notification_title", "Cinema HD is free this week");
        b.putString("id", "78");
        // The message is built from a Bundle, as the host hands it over, and passed straight to
        // the service.
        Robolectric.setupService(a24hFireBaseMassagingService.class).onMessageReceived(new RemoteMessage(b));
        assertEquals("watch-next", 1, inserts(TvContract.WatchNextPrograms.CONTENT_URI));

        // after a boot the recommendations are scheduled; the alarm runs the service
        new RecommendationReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // The boot receiver must have scheduled an alarm; otherwise this is null.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's pending intent keeps the intent it will send, which names the service.
        Intent run = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UpdateRecommendationsService.class.getName(), run.getComponent().getClassName());
        UpdateRecommendationsService svc = Robolectric.buildIntentService(UpdateRecommendationsService.class, run).create().get();
        // Called directly, so the service's work runs on the test thread before the checks below.
        svc.onHandleIntent(run);
        assertTrue(AppDriver.server().state().received("GET /users/self/programs/recommended"));
        // 2 = the channel from initChannels plus one more written by the service.
        assertEquals(2, inserts(TvContract.Channels.CONTENT_URI));
        assertTrue("previews", inserts(TvContract.PreviewPrograms.CONTENT_URI) > 0);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The recommendations also show as posted notifications.
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
