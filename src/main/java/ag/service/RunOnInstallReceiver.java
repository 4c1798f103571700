/*
 * Sets up the same repeating start of UpdateRecommendationsService as RecommendationReceiver, but
 * hourly and with a 5000 ms trigger, and likewise only on the boot-completed action.
 */
package ag.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RunOnInstallReceiver extends BroadcastReceiver {
    private static final String TAG = "RunOnInstallReceiver ";
    /**
     * The trigger is an absolute elapsed-realtime time 5 s after boot, and a time already past
     * fires as soon as the system allows.
     */
    private static final long INITIAL_DELAY = 5000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            scheduleRecommendationUpdate(context);
        }
    }

    private void scheduleRecommendationUpdate(Context context) {
        Log.i(TAG, "UpdateRecommendationsService:UpdateRecommendationsService");

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This matches RecommendationReceiver's PendingIntent, so the two receivers share one
        // alarm and whichever schedules last sets its interval.
        PendingIntent alarmIntent =
                PendingIntent.getService(
                        context,
                        0,
                        new Intent(context, UpdateRecommendationsService.class),
                        0);

        if (alarmManager != null) {
            alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    INITIAL_DELAY,
                    AlarmManager.INTERVAL_HOUR,
                    alarmIntent);
        }
    }
}
