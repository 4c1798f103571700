/*
 * Schedules a repeating wake-up that starts UpdateRecommendationsService about every half hour,
 * set up only when the boot-completed broadcast arrives.
 */
package ag.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RecommendationReceiver extends BroadcastReceiver {
    private static final String TAG = "RecommendationService";
    private static final long INITIAL_DELAY = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "RecommendationReceiver:onReceive");

        // The action is null-checked before the comparison, and any other action is only logged.
        if (intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            scheduleRecommendationUpdate(context);
        }
    }

    private void scheduleRecommendationUpdate(Context context) {
        Log.i(TAG, "scheduleRecommendationUpdate");

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This intent equals the one RunOnInstallReceiver builds, so both get the same
        // PendingIntent and a later alarm replaces the earlier one.
        PendingIntent alarmIntent =
                PendingIntent.getService(
                        context,
                        0,
                        new Intent(context, UpdateRecommendationsService.class),
                        0);

        if (alarmManager != null) {
            // The trigger time is absolute elapsed realtime since boot (1000 ms), not a delay from
            // now, so if that moment has passed the first run comes as soon as the system allows.
            alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    INITIAL_DELAY,
                    AlarmManager.INTERVAL_HALF_HOUR,
                    alarmIntent);
        }
    }
}
