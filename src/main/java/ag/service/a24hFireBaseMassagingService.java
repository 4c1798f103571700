/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a PushNotification. Title and
 * body come from the notification payload first; data keys then override or add fields, and the
 * "type" key decides how the "value" key is read. A "system" type runs a command and stops there.
 * Other known types are stored on the application, shown in the status bar and, on Android O and
 * later, written to the TV provider as Watch Next rows and, for non-topic pushes, as preview
 * programs. New tokens are saved to default shared preferences.
 */
package ag.service;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.PushNotification;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

public class a24hFireBaseMassagingService extends FirebaseMessagingService {
    private static final String TAG = a24hFireBaseMassagingService.class.getCanonicalName();
    /**
     * Counts answered metrics pings and is sent as the value of each "pong" event. It is static,
     * so it keeps counting across service instances for the life of the process. It only advances
     * when an activity was found, because the increment runs inside the UI-thread lambda.
     */
    private static int pong = 0;

    public a24hFireBaseMassagingService() {
    }

    /**
     * Relaunches the start activity returned by a24hApplication.getStartActivity() through an RTC
     * alarm set 100 ms from now. FLAG_CANCEL_CURRENT cancels any earlier pending intent with
     * request code 123456, so a second wakeUP before the first fires leaves only the newest intent
     * live.
     */
    private void wakeUP() {
        Intent mStartActivity = new Intent(getApplicationContext(), a24hApplication.getStartActivity());
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
    }

    /**
     * Runs the command carried in the data "value" key of a "system" push. Unknown commands are
     * only logged.
     */
    private void system(String value) {
        Log.i(TAG, "system:" + value);
        switch (value) {
            case "wakeUP":
                wakeUP();
                break;
            case "metrics_ping":
                // The ping is dropped when no activity is available, and pong stays unchanged. The
                // event is posted to that activity's UI thread.
                Activity act = WinTools.getActivity();
                if (act != null) {
                    act.runOnUiThread(() -> {
                        Metrics.event("pong", pong++);
                    });
                }
                break;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The sender is kept for the end of the method, where a sender containing "topics" gets
        // only a Watch Next row.
        String from = remoteMessage.getFrom();

        Log.d(TAG, "From: " + from);

        PushNotification notification = new PushNotification();
        notification.destination = new Destination();

        // Fields from the notification payload are set before the data loop, so the data keys
        // "title", "notification_title" and "description" override them. destination.description
        // keeps the payload body unless a "text" push replaces it.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification title: " + remoteMessage.getNotification().getTitle());

            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            notification.destination.title = remoteMessage.getNotification().getTitle();
            notification.title = remoteMessage.getNotification().getTitle();
            notification.body = remoteMessage.getNotification().getBody();
            notification.destination.description = remoteMessage.getNotification().getBody();
        }

        Log.d(TAG, "remoteMessage.getData().size: " + remoteMessage.getData().size());

        if (remoteMessage.getData().size() > 0) {
            // Defaults to "0", so an id type with no "value" key gets destination id 0. A "system"
            // push without a value matches no command.
            String data = "0";
            // Each key is matched on its own and map keys are unique, so entry order does not
            // change the result. Unrecognised keys are only logged.
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                Log.d(TAG, "key: " + entry.getKey() + " value:" + entry.getValue());

                if (entry.getKey().equals("type")) {
                    notification.destination.type = entry.getValue();
                }

                if (entry.getKey().equals("value")) {
                    data = entry.getValue();
                }

                if (entry.getKey().equals("title")) {
                    notification.destination.title = entry.getValue();
                }
                if (entry.getKey().equals("notification_title")) {
                    notification.title = entry.getValue();
                }
                if (entry.getKey().equals("description")) {
                    notification.body = entry.getValue();
                }
                if (entry.getKey().equals("action")) {
                    notification.action = entry.getValue();
                }
                if (entry.getKey().equals("icon")) {
                    notification.icon = entry.getValue();
                }
                if (entry.getKey().equals("video_preview")) {
                    notification.videoPreview = entry.getValue();
                }
                // A non-numeric icon_type becomes 0 instead of dropping the push. Only this key is
                // parsed inside the try, so the catch cannot hide errors from other keys.
                try {
                    if (entry.getKey().equals("icon_type")) {
                        notification.iconType = Integer.parseInt(entry.getValue());
                    }
                } catch (NumberFormatException e) {
                    notification.iconType = 0;
                }

                // A malformed id such as "abc" becomes 0. The id feeds the get_notification metric
                // and the preview intent's data URI.
                if (entry.getKey().equals("id")) {
                    try {
                        notification.id = Long.parseLong(entry.getValue());
                    } catch (NumberFormatException e) {
                        notification.id = 0;
                    }
                }

                // Expects a JSON array of PushNotification.Condition. If parsing fails, the stack
                // trace is printed and conditions stays as it was.
                if (entry.getKey().equals("conditions")) {
                    Gson gson = new Gson();
                    try {
                        notification.conditions = gson.fromJson(entry.getValue(), PushNotification.Condition[].class);
                        Log.i(TAG, "conditions:" + entry.getValue());
                    } catch (JsonSyntaxException | IllegalArgumentException | NoSuchMethodError ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (notification.destination == null) return;
            // A data push with no "type" is dropped completely: nothing is stored, shown or
            // written to the TV provider. Pushes without data skip this block and are always
            // shown.
            if (notification.destination.type == null) return;

            // Reports receipt with the notification id, on the UI thread, only when an activity
            // exists.
            Activity act = WinTools.getActivity();
            if (act != null) {
                act.runOnUiThread(() -> {
                    Metrics.event("get_notification", notification.id);
                });
            }
            // Six types need a numeric target: type "channel" with value "42" gives destination id
            // 42, while value "x" drops the push. "text" puts the value into the description and
            // "image" puts it into src. "system" runs the command and returns without showing
            // anything. Any other type returns.
            switch (notification.destination.type) {
                case "packet":
                case "channel":
                case "program":
                case "video":
                case "promo_key":
                case "filter":
                    try {
                        notification.destination.id = Integer.parseInt(data);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return;
                    }

                    break;
                case "text":
                    notification.destination.description = data;
                    break;
                case "image":
                    notification.destination.src = data;
                    break;
                case "system":
                    system(data);
                    return;
                default:
                    return;
            }
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // The push is handed to the application only when it is an a24hApplication.
        if (getApplication() instanceof a24hApplication)
            ((a24hApplication) getApplication()).setPushNotification(notification);

        sendNotification(notification);

        // TV provider rows are written only on O and later. Topic pushes get a Watch Next row;
        // direct pushes get a Watch Next row first and then a preview program.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (from != null && from.contains("topics")) {
                Log.i(TAG, "topic" + from);
                AndroidTVWatchNext(notification);
            } else {
                AndroidTVWatchNext(notification);
                AndroidTV(notification);
            }
        }
    }

    /**
     * Adds the push as a clip in the app's home-screen channel. It returns before touching the
     * shared counter when getAndroidChannelId() is 0, so no id is used up.
     */
    private void AndroidTV(PushNotification notification) {

        String packageName = getPackageName();
        Log.i(TAG, "AndroidTV:start " + packageName);
        long AndroidChannelId = GlobalVar.GlobalVars().app().getAndroidChannelId();
        Log.i(TAG, "AndroidChannelId:" + AndroidChannelId);

        if (AndroidChannelId == 0) return;

        // Both TV writers share this preference but fall back to different defaults. On empty
        // preferences, Watch Next runs first and takes 30000 and stores 30001, so this call then
        // reads 30001 and stores 30002.
        long LongPushId = GlobalVar.GlobalVars().getPrefLong("LongPushId", 20000);
        GlobalVar.GlobalVars().setPrefLong("LongPushId", LongPushId + 1);
        PreviewProgram.Builder builder = new PreviewProgram.Builder();
        builder.setWeight(10 * (int) (System.currentTimeMillis() / 1000));


        String PosterNormal = notification.icon;


        Log.i(TAG, "LongPushId:" + LongPushId);
        Log.i(TAG, "Weight:" + (int) (100 + LongPushId));
        // The later setWeight call replaces the one made when the builder was created, so the
        // weight is the current Unix time in seconds and later pushes get larger weights. The
        // content id is the destination id as a string.
        builder
                        .setChannelId(AndroidChannelId)
                        .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
                        .setTitle(notification.title)
                        .setDescription(notification.body)
                        .setId(LongPushId)
                        .setContentId(String.valueOf(notification.destination.getId()))
                        .setWeight( (int) (System.currentTimeMillis() / 1000)).setInternalProviderId(String.valueOf(LongPushId));

        // A poster is set only for a non-empty icon URL. The ratio is always 3:2; iconType is only
        // logged.
        if (PosterNormal != null && !PosterNormal.isEmpty()) {
            builder.setPosterArtUri(Uri.parse(PosterNormal));
            Log.i(TAG, "PosterNormal: " + PosterNormal);
            Log.i(TAG, "iconType : "+notification.iconType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_3_2);
                Log.i(TAG, "ASPECT_RATIO: 3x2 4");
            }
        }

        if (notification.videoPreview != null && !notification.videoPreview.isEmpty()) {
            Uri media = Uri.parse(notification.videoPreview);
            Log.i(TAG, "Media: " + media);
            builder.setPreviewVideoUri(media);
        }

        // The long description is the notification body, or the "value" text for a "text" push.
        builder.setLongDescription(notification.destination.description);

        // The intent opens packageName + ".TvLoginActivity" by class name. Putting the
        // notification id in the data URI gives each push's intent distinct data. The full
        // notification travels as a JSON extra for the activity to rebuild.
        Intent intent = new Intent();

        String activityToStart = packageName + ".TvLoginActivity";
        Log.i(TAG, "activityToStart:" + activityToStart);

        intent.setClassName(packageName, activityToStart);
        intent.setAction("NOTIFICATION");
        intent.setData(Uri.parse("content://" + packageName + "/notification/" + notification.id));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notification", new Gson().toJson(notification));
        builder.setIntent(intent);

        ContentResolver resolver = getContentResolver();

        try {
            // Any existing row with this id is removed before the insert. Failures are only
            // logged, so the insert is still attempted.
            resolver.delete(TvContractCompat.buildPreviewProgramUri(LongPushId), null, null);
        } catch (Exception e) {
            Log.e(TAG, "error:" + e.getMessage());
        }

        try {
            // If the insert throws IllegalArgumentException, the trace is printed and the push
            // simply does not appear in the channel.
            Uri PreviewProgramUri = resolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());

            Log.i(TAG, "AndroidTV:" + PreviewProgramUri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a Watch Next program for the push under a fresh id from the shared counter.
     */
    private void AndroidTVWatchNext(PushNotification notification) {

        // Unlike AndroidTV, this method has no channel id check, because Watch Next rows are not
        // attached to an app channel.
        String packageName = getPackageName();
        Log.i(TAG, "AndroidTV:start " + packageName);

        long LongPushId = GlobalVar.GlobalVars().getPrefLong("LongPushId", 30000);
        GlobalVar.GlobalVars().setPrefLong("LongPushId", LongPushId + 1);
        WatchNextProgram.Builder builder = new WatchNextProgram.Builder();
        String PosterNormal = notification.icon;


        Log.i(TAG, "LongPushId:" + LongPushId);
        Log.i(TAG, "Weight:" + (int) (100 + LongPushId));
        builder
                        .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
                        .setTitle(notification.title)
                        .setDescription(notification.body)
                        .setId(LongPushId)
                        .setContentId(String.valueOf(notification.destination.getId()))
                        .setInternalProviderId(String.valueOf(LongPushId));

        if (PosterNormal != null && !PosterNormal.isEmpty()) {
            builder.setPosterArtUri(Uri.parse(PosterNormal));
            Log.i(TAG, "PosterNormal: " + PosterNormal);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_3_2);
                Log.i(TAG, "ASPECT_RATIO_3_2: 4");
            }
        }

        Intent intent = new Intent();

        String activityToStart = packageName + ".TvLoginActivity";
        Log.i(TAG, "activityToStart:" + activityToStart);

        intent.setClassName(packageName, activityToStart);
        intent.setAction("NOTIFICATION");
        // The data URI is keyed by the program id here, while preview programs are keyed by the
        // notification id.
        intent.setData(Uri.parse("content://" + packageName + "/program/" + LongPushId));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.i(TAG, "notification:" + new Gson().toJson(notification));
        intent.putExtra("notification", new Gson().toJson(notification));
        builder.setIntent(intent);
        Log.i(TAG, "notification:" + intent);

        ContentResolver resolver = getContentResolver();

        try {
            resolver.delete(TvContractCompat.buildPreviewProgramUri(LongPushId), null, null);
        } catch (Exception e) {
            Log.e(TAG, "error:" + e.getMessage());
        }

        try {
            // The URI of the inserted row is logged; an IllegalArgumentException is printed and
            // the row is skipped.
            Log.i(TAG, "AndroidTVWatchNext:" + resolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, builder.build().toContentValues()));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the new token, then on O and later registers a channel whose id comes from the
     * default_notification_channel_id resource and whose name is the app name with a suffix.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.app_name) + " уведомления",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Only writes the token under "push_token" and sets "push_token_set" in default shared
     * preferences; no request is sent from here. The two edits are applied separately and
     * asynchronously.
     */
    private void sendRegistrationToServer(String token) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        sharedPreferences.edit().putString("push_token", token).apply();
        sharedPreferences.edit().putBoolean("push_token_set", true).apply();
        Log.i(TAG, "push_token stored");
    }


    /**
     * Posts a status-bar notification that opens Login2Activity. Notification id 0 means each push
     * replaces the previous one, and request code 0 with FLAG_ONE_SHOT lets the pending intent be
     * used once. NoSuchMethodError and NoSuchFieldError are caught, so platform APIs that do not
     * exist are only printed.
     */
    private void sendNotification(PushNotification notification) {
        try {
            Log.i(TAG, "sendNotification");

            Intent intent = new Intent(this, Login2Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            // The channel id is the TV channel id as text, so it is "0" when no TV channel is set.
            String channelId = String.valueOf(GlobalVar.GlobalVars().app().getAndroidChannelId());
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.stb)
                            .setContentTitle(notification.title)
                            .setContentText(notification.body)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created again on every push. Creating a channel with an existing
                // id does not reset settings the user already chose.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(channel);
            }
            if (notificationManager != null) {
                try {
                    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }

    }

}
