/*
 * Runs on the IntentService worker thread each time it is started. It fetches recommended
 * programs, adds each one as a preview program on an Android TV home-screen channel when that
 * channel exists, and posts the first one as a notification. createNotificationChannel must run
 * first because it loads or creates the channel id kept in AndroidChannelId; AndroidTV needs that
 * id, and createNotification reuses it as the notification channel id. The id is kept in
 * preferences so the channel is created once, and blocking calls such as the image download rely
 * on running off the main thread.
 */
package ag.service;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Api;
import ag.a24h.api.models.Program;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.recommendation.app.ContentRecommendation;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.bumptech.glide.Glide;

import java.util.concurrent.ExecutionException;

/**
 * IntentService for updating channel and recommendations
 */

public class UpdateRecommendationsService extends IntentService {

    private static final String TAG = "UpdateRecommendations";
    /**
     * Only programs at indexes below this get a notification. With 5 programs, all 5 go to the
     * preview channel but only index 0 is notified.
     */
    private static final int MAX_RECOMMENDATIONS = 1;
    private NotificationManager mNotifyManager;
    /**
     * Zero means no TV channel is known yet, and AndroidTV then publishes nothing.
     */
    private long AndroidChannelId = 0;

    public UpdateRecommendationsService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            Log.i(TAG, "UpdateRecommendationsService onCreate");
            // WinTools gets this service as its context only when it has no activity, so it still
            // has a context when the service runs without the UI.
            if (WinTools.getActivity() == null) {
                WinTools.setContext(this);
            }

            // A manager left null here by the OutOfMemoryError catch makes createNotification fail
            // with a NullPointerException, which it catches and logs.
            if (mNotifyManager == null)
                mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "UpdateRecommendationsService onHandleIntent");
        // This must come before the loop because it sets AndroidChannelId for both calls below.
        createNotificationChannel();
        Program[] programs = Api.programsRecommendedDirect();
        // A null result from the API means the loop never runs and nothing is published.
        for (int i = 0; programs != null && i < programs.length; i++) {
            AndroidTV(programs[i]);
            if (i < MAX_RECOMMENDATIONS) createNotification(programs[i]);
        }
    }

    private void AndroidTV(Program program) {
        // Without a channel, for example below Android O or off a TV device, each program is
        // skipped.
        if (AndroidChannelId == 0) return;

        PreviewProgram.Builder builder = new PreviewProgram.Builder();

        String cover = program.getImageTypeAr("poster", "16:9");
        Log.i(TAG, "PosterNormal: " + cover);
        // The program id is used as the row id, content id and internal provider id, so each
        // program maps to a single preview row.
        builder.setChannelId(AndroidChannelId)
                .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
                .setTitle(program.name)
                .setDescription(program.description)
                .setPosterArtUri(Uri.parse(cover))
                .setId(program.id)
                .setContentId(String.valueOf(program.id))
                .setInternalProviderId(String.valueOf(program.id));

        // The poster aspect ratio is set only on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9);

        final String packageName = getPackageName();

        Intent intent = new Intent();
        // The target activity is given as a class-name string built from the package, not as a
        // class reference.
        String activityToStart = packageName + ".TvLoginActivity";

        Log.i(TAG, "activityToStart:" + activityToStart);
        intent.setClassName(packageName, activityToStart);
        intent.setAction("PREVIEW");
        intent.setData(Uri.parse("content://" + packageName + "/program/" + program.id));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setIntent(intent);

        try {
            // Any row with this program id is deleted first so the insert below can reuse the id
            // on every run; a failure here is only printed and the insert still runs.
            getContentResolver().delete(
                    TvContractCompat.buildPreviewProgramUri(program.id),
                    null,
                    null);
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            Uri result = getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());
            Log.i(TAG, "AndroidTV:" + result);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void createNotificationChannel() {
        // A stored id of 0 is the default and means no channel has been created yet.
        AndroidChannelId = GlobalVar.GlobalVars().getPrefLong("AndroidTVChannelRecommend", 0);
        if (AndroidChannelId == 0) {
            try {
                final String packageName = getPackageName();
                // The app link is written as an intent URI string that names the package and its
                // TvLoginActivity as the launcher component.
                final String appLinkIntentUri = "content://" + packageName
                        + "/#Intent;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package="
                        + packageName + ";component=" + packageName + "/.TvLoginActivity;end";
                Channel.Builder builder = new Channel.Builder();
                Log.i(TAG, "appLink:" + appLinkIntentUri);
                builder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
                        .setDisplayName(getString(R.string.app_name))
                        .setAppLinkIntentUri(Uri.parse(appLinkIntentUri));

                Intent intent = new Intent();
                intent.setClassName(packageName, packageName + ".TvLoginActivity");
                builder.setAppLinkIntent(intent);

                Log.i(TAG, "AndroidTV channelId:" + AndroidChannelId);
                // The channel is created only on Android O and later on a TV device; otherwise
                // AndroidChannelId stays 0.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && a24hApplication.isTV()) {
                    Uri result = getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
                    Log.i(TAG, "channelUri:" + result);
                    if ((result != null) && (result.getLastPathSegment() != null)) {
                        // The new row id is the last path segment of the returned URI, so a result
                        // ending in /channel/42 gives 42.
                        AndroidChannelId = Long.parseLong(result.getLastPathSegment());
                        // Saving the id means later runs skip creation, so the logo and the
                        // browsable request below happen only once.
                        GlobalVar.GlobalVars().setPrefLong("AndroidTVChannelRecommend", AndroidChannelId);
                        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_round);
                        ChannelLogoUtils.storeChannelLogo(this, AndroidChannelId, logo);
                        TvContractCompat.requestChannelBrowsable(this, AndroidChannelId);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Posts a {@link android.app.Notification} that updates a single recommendation.
     *
     */
    private void createNotification(Program program) {
        try {
            ContentRecommendation.Builder builder =
                    new ContentRecommendation.Builder()
                            .setBadgeIcon(R.drawable.ico);

            // The requested image size is scaled by GlobalVar.scaleVal from 640x360 and is also
            // used for the Glide download.
            int w = GlobalVar.scaleVal(640);
            int h = GlobalVar.scaleVal(360);
            // An explicit cover is preferred, and the "wide" image is the fallback.
            String wide = program.cover == null ? program.getImage("wide") : program.cover;
            // If scaleVal returned 640 and 360, the URI would end in "?w=640&h=360&resize=true".
            String imageUri = wide + "?w=" + w + "&h=" + h + "&resize=true";
            Log.i(TAG, "Img: " + imageUri);

            // The id tag is built from the program id, which keeps each recommendation's tag tied
            // to its program.
            builder.setIdTag("Program" + program.getId())
                    .setTitle(program.name)
                    .setBackgroundImageUri(imageUri)
                    .setText(program.shortDescription);

            Intent intent = buildPendingIntent(program);

            builder.setContentIntentData(
                    ContentRecommendation.CONTENT_INTENT_TYPE_ACTIVITY,
                    intent,
                    0,
                    null);
            Bitmap cover = null;

            try {
                // This blocks until the bitmap is loaded; on failure cover stays null and the
                // recommendation is posted without a content image.
                cover = Glide.with(getApplication())
                        .asBitmap()
                        .load(imageUri)
                        .submit(w, h).get();
            } catch (InterruptedException | NoSuchFieldError e) {
                Log.i(TAG, "error:" + e.getMessage());
            } catch (ExecutionException e) {
                Log.i(TAG, "error:" + e.getMessage());
            }


            if (cover != null) {
                builder.setContentImage(cover);
            }

            // Optional fields.
            builder.setAutoDismiss(true);

            try {
                Notification rec;
                ContentRecommendation recommendation = builder.build();
                // On Android O and later, a plain Notification is posted on a notification channel
                // named after AndroidChannelId; the ContentRecommendation built above is used only
                // on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotifyManager.createNotificationChannel(new NotificationChannel(String.valueOf(AndroidChannelId),
                            getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                    Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), String.valueOf(AndroidChannelId));
                    notificationBuilder = notificationBuilder.setContentTitle(program.name);
                    notificationBuilder.setContentText(program.description);
                    notificationBuilder = notificationBuilder.setSmallIcon(R.drawable.ico);

                    notificationBuilder.setChannelId(String.valueOf(AndroidChannelId));
                    rec = notificationBuilder.build();
                } else {
                    rec = recommendation.getNotificationObject(getApplicationContext());
                }

                Log.i(TAG, "Recommending program " + program.name + " channel:" + AndroidChannelId);
                // The notification id is the program id cast to int, so posting the same program
                // again replaces its earlier notification.
                mNotifyManager.notify((int) program.getId(), rec);
            } catch (NoClassDefFoundError | VerifyError | NullPointerException e) {
                Log.i(TAG, "error:" + e.getMessage());
            }
        } catch (NullPointerException | NoSuchMethodError e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns a plain Intent to Login2Activity, not a PendingIntent; setContentIntentData
     * wraps it as an activity intent with request code 0.
     */
    private Intent buildPendingIntent(Program program) {
        Intent detailsIntent = new Intent(this, Login2Activity.class);
        detailsIntent.setAction("PREVIEW");
        detailsIntent.setData(Uri.parse("content://" + getPackageName() + "/program/" + program.id));
        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return detailsIntent;
    }



}
