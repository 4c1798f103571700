/*
 * Sets up process-wide services when the app starts and hands them out through static accessors:
 * crash reporting, Firebase analytics, remote config and messaging topics, the ExoPlayer read
 * cache, per-device playback defaults and the Android TV home-screen channel. onCreate runs these
 * steps in a fixed order, then schedules checksOnline, which keeps rescheduling itself on the main
 * looper, polls connectivity and drains the push-notification queue. NotifyLive and NotifyVideo
 * put the item being watched into TV provider rows and the launcher history, and log one view
 * event per item. Static fields hold the singleton, the start activity class and playback
 * positions shared with other screens.
 */
package ag.a24h;

import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.api.results.PingHost;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.MessageFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NotificationDialog;
import ag.a24h.pages.InitAppActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.system.MediaState;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.common.tools.TypefaceUtil;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.counters.TNSCounter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.droidlogic.app.SystemControlManager;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.jaredrummler.android.device.DeviceName;
import com.mitv.patchwall.support.media.HistoryVideo;
import com.mitv.patchwall.support.media.PatchWallUtils;

import es.dmoral.toasty.Toasty;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.common.Crash;
import io.sentry.Sentry;
import io.sentry.event.BreadcrumbBuilder;
import io.sentry.event.UserBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class a24hApplication extends MultiDexApplication {
    /**
     * Keys that isSysKey treats as system keys: the three volume keys, plus code 0.
     */
    private static final int[] aSys =
            {0, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_MUTE};

    /**
     * Every intent built here targets this activity class, including TV row intents and the
     * channel app link. setStartActivity replaces it for the whole process, so a change affects
     * only intents built after it.
     */
    protected static Class startActivity = Login2Activity.class;
    /**
     * Filled by isTV on first use and reused afterwards.
     */
    private static UiModeManager uiMode;

    private static final String TAG = "24h";

    /**
     * Last items passed to the two fabric overloads, used to skip logging the same item twice in a
     * row.
     */
    private Video lastVideo;
    private Schedule lastSchedule;

    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
    public static Class settingsActivity=Settings2Activity.class;
    public static Class playActivity=PlayActivity.class;

    /**
     * These are created lazily by their getters and kept for the life of the process.
     * getDownloadCache is synchronized because SimpleCache refuses a second instance on the same
     * folder.
     */
    private Cache downloadCache;
    private File downloadDirectory;
    private DatabaseProvider databaseProvider;

    /**
     * Playback state shared by the whole process through the static getters and setters. It is not
     * persisted, so it starts at 0 again after a process restart.
     */
    private static long playbackDuration=0;
    private static long playbackPosition=0;
    private static long vodPlaybackPosition=0;

    /**
     * Linear scan of aSys that compares the long against each int code. isSysKey(0) also returns
     * true because aSys starts with 0.
     */
    public static boolean isSysKey(long key) {

        for (int kode:aSys) {
            if (kode==key){
                return true;
            }
        }
        return false;
    }

    public int countLibrary; /*Counter for loading Libraries*/

    public static boolean isStart=false;


    /**
     * Each counter is sent as the value of its Metrics event and incremented after use, so the
     * first exit event carries 0, the second 1, and so on.
     */
    private static int finishCount=0;
    private static int exit_count=0;
    private static int low_memory=0;
    private static AudioManager audioManager;

    /**
     * Assigned in onCreate. The static getters below return null before that.
     */
    static private FirebaseRemoteConfig mFireBaseRemoteConfig;
    static private FirebaseAnalytics mFireBaseAnalytics;

    /**
     * Until currentLocaleCode is set, returns the three-letter ISO 639-2 code of the default
     * locale, e.g. "eng" for English.
     */
    public String getCurrentLanguage() {
        if (currentLocaleCode==null){
            return Locale.getDefault().getISO3Language();
        }
        return currentLocaleCode;
    }

    private String currentLocaleCode;
    /**
     * Logs the exit attempt and shows a confirmation dialog. The callback runs later and acts on
     * whichever activity DialogTools reports at that moment, not necessarily the caller.
     */
    public void exitConfirm(){
        Metrics.event("exit",exit_count++);
        DialogTools.confirm(getResources().getString(R.string.exit_title),
                getResources().getString(R.string.exit_message),
                getString(R.string.dialog_ok), getString(R.string.dialog_no), (dialog, which) -> {
                    // restoreView runs for either button, before the choice is handled.
                    Activity activity = DialogTools.getActivity();
                    if (activity instanceof  EventsActivity) ((EventsActivity) activity).restoreView();
                    // The negative button exits. The activity returns the exit_app result code to
                    // its caller, and bFirstStart and the Metrics state are reset before finish.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        Intent intent = new Intent();
                        activity.setResult(ActivityResult.exit_app.index(), intent);
                        Metrics.event("finish", 0);
                        Login2Activity.bFirstStart = true;
                        Metrics.initState();
                        activity.finish();
                    } else {
                        Metrics.event("cancel_finish", 0);
                    }
                });
    }

    /**
     * Reads versionName through GlobalVar's app, so it needs onCreate to have called setApp first.
     * Falls back to the literal "1.10" if the package lookup fails.
     */
    public static String version() {
        String mVersion;
        try {
            mVersion = GlobalVar.GlobalVars().app().getPackageManager().getPackageInfo(
                    GlobalVar.GlobalVars().app().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mVersion="1.10";
            e.printStackTrace();
        }
        return mVersion;
    }

    /**
     * Forces a GC pass, then logs the event under two Firebase names and in Answers. Any exception
     * during reporting is swallowed, so the Metrics count at the end still runs.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            freeMemory();
            Bundle bundle = new Bundle();
            bundle.putString("SDK",String.valueOf(Build.VERSION.SDK_INT));
            mFireBaseAnalytics.logEvent("lowMemory", bundle);
            mFireBaseAnalytics.logEvent("low_memory", bundle);
            Answers.getInstance().logCustom(new CustomEvent("lowMemory")
                    .putCustomAttribute("MODEL",Build.MODEL));
        } catch (Exception e){e.printStackTrace();}
        Metrics.event("low_memory",low_memory++);
    }

    public void updateApplication(){

    }

    public void onExitApp(){

    }

    public void restart(){

    }

    /**
     * getSelf and getApplication both return the instance stored at the start of onCreate, or null
     * before that.
     */
    public static a24hApplication getSelf() {
        return self;
    }

    public static void setPlaybackDuration(long playbackDuration) {
        a24hApplication.playbackDuration = playbackDuration;
    }

    public static long getPlaybackDuration() {
        return playbackDuration;
    }


    public static long getPlaybackPosition() {
        return playbackPosition;
    }

    public static void setPlaybackPosition(long playbackPosition) {
        a24hApplication.playbackPosition = playbackPosition;
    }

    public static long getVODPlaybackPosition() {
        return vodPlaybackPosition;
    }

    public static void setVODPlaybackPosition(long playbackPosition) {
        a24hApplication.vodPlaybackPosition = playbackPosition;
    }

    /**
     * Publishes the live programme being watched. On API 26+ it goes to the TV provider preview
     * and watch-next rows. When the xiaomi resource flag is set, it also goes to the launcher
     * history. time is passed on into the deep link and into the position calculation.
     */
    public void NotifyLive(Schedule schedule, long time){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            AndroidTV(schedule,time);

        if (getResources().getBoolean(R.bool.xiaomi)) PatchWallUtils(schedule,time);
    }



    public static FirebaseRemoteConfig getFireBaseRemoteConfig() {
        return mFireBaseRemoteConfig;
    }

    public static FirebaseAnalytics getFireBaseAnalytics() {
        return mFireBaseAnalytics;
    }


    /**
     * Stacks three layers: HTTP with a fixed user agent, DefaultDataSourceFactory for non-HTTP
     * URIs, and the read-only cache on top. Players built from it read cached spans first and
     * fetch the rest upstream.
     */
    public DataSource.Factory buildDataSourceFactory() {
        DefaultDataSourceFactory upstreamFactory =
                new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSourceFactory("24h.tv");
    }

    /**
     * Lazy. The same ExoDatabaseProvider holds the cache index for getDownloadCache.
     */
    private DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(this);
        }
        return databaseProvider;
    }

    /**
     * The cache lives in a downloads subfolder of getDownloadDirectory. NoOpCacheEvictor never
     * evicts, so content stays until something removes it.
     */
    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache =
                    new SimpleCache(
                            downloadContentDirectory,
                            new NoOpCacheEvictor(),
                            getDatabaseProvider());
        }
        return downloadCache;
    }
    /**
     * Prefers app-specific external storage and falls back to internal files when
     * getExternalFilesDir returns null. The result is cached after the first call, so the cache
     * keeps its location even if storage appears later.
     */
    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            downloadDirectory = getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = getFilesDir();
            }
        }
        return downloadDirectory;
    }

    /**
     * The null write-sink factory makes the cache read-only: spans already present are served from
     * it, and everything else comes from upstream without being stored. FLAG_IGNORE_CACHE_ON_ERROR
     * moves a read to upstream when the cache throws.
     */
    private static CacheDataSourceFactory buildReadOnlyCacheDataSource(
            DefaultDataSourceFactory upstreamFactory, Cache cache) {
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                new FileDataSourceFactory(),
                /* cacheWriteDataSinkFactory= */ null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                /* eventListener= */ null);
    }


    /**
     * The singleton, set at the start of onCreate.
     */
    private static a24hApplication self;
    public static void setStartActivity(Class startActivity) {
        a24hApplication.startActivity = startActivity;
    }
    public static Class getStartActivity() {
        return startActivity;
    }


    /**
     * MultiDex.install must run here, before onCreate, so that classes in secondary dex files can
     * load on API levels without native multidex.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    public static a24hApplication getApplication() {
        return self;
    }

    /**
     * Initialize default values / pref variables
     */

    @Override
    public void onCreate() {
        // self and GlobalVar's app are set before anything else because later steps, including
        // getSerials, version and isTV, reach the application through GlobalVar.
        super.onCreate();
        self=this;
        GlobalVar.GlobalVars().setApp(this);
        String dns;
        try
        {
            // Sentry is set up from a resource string. Failures are printed and startup continues,
            // and the tag and breadcrumb calls below still run.
            if (getResources() != null) {
                dns = getResources().getString(R.string.sentry_dns);
                Sentry.init(dns);
            }
        }
        catch(NullPointerException | ClassCircularityError | NoSuchFieldError | NoSuchMethodError e)
        {e.printStackTrace();}
        catch(RuntimeException e)
        {e.printStackTrace();}

        WinTools.setContext(this);
        Sentry.getContext().addTag("app", getString(R.string.app_id));
        Sentry.getContext().addTag("version", String.valueOf(getResources().getInteger(R.integer.ver)));
        Sentry.getContext().recordBreadcrumb(
                new BreadcrumbBuilder().setMessage("app:" + getString(R.string.app_id)).build()
        );
        // The device id from getSerials is recorded both as a breadcrumb and as the Sentry user
        // id.
        String serials = getSerials();
        Sentry.getContext().recordBreadcrumb(
                new BreadcrumbBuilder().setMessage("device_serials: " + serials).build()
        );

        Sentry.getContext().setUser(new UserBuilder().setId(serials).build());
        Metrics.page("start",0);

        // Crashlytics is started before the default uncaught-exception handler is replaced further
        // down. This lets TryMe capture the handler that is in place at that point and pass
        // crashes on to it.
        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(false)
                .build());
        FirebaseApp.initializeApp(this);

        // On every API level above 9, the main-thread StrictMode policy is replaced with
        // permitAll, so disk and network calls on the main thread are not flagged.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            } catch (NoSuchMethodError e) { e.printStackTrace(); }
        }

        try {

            // Login2Activity.bFirstStart is set here and again after this try block, so it ends up
            // true even if the Firebase setup throws.
            mFireBaseAnalytics = FirebaseAnalytics.getInstance(this);
            Login2Activity.bFirstStart = true;

            // Remote config defaults come from an XML resource. The listener runs asynchronously
            // once the defaults are stored, reads the perf_disable key and adjusts Firebase
            // Performance collection.
            mFireBaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            mFireBaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.i(TAG,"perf_disable: "+mFireBaseRemoteConfig.getBoolean("perf_disable"));
                            if (mFireBaseRemoteConfig.getBoolean("perf_disable"))  FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
                            else  FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);

                            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
                        }
                        else
                        {
                            Log.i(TAG,"perf_disable: An error occurred while setting default parameters"
                                    +mFireBaseRemoteConfig.getBoolean("perf_disable"));
                        }
                    });


            // fetch(3600) accepts fetched values up to an hour old. On success the values are
            // activated. A failed fetch rethrows, so the completion listener sees an unsuccessful
            // task.
            mFireBaseRemoteConfig.fetch(3600).continueWithTask(task -> {
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                Log.i(TAG,">perf_disable: !fetch");
                return mFireBaseRemoteConfig.activate();
            }).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.i(TAG,">perf_disable: "+mFireBaseRemoteConfig.getBoolean("perf_disable"));
                    if (mFireBaseRemoteConfig.getBoolean("perf_disable"))  FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
                    else  FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
                    FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
                }
                else
                {
                    Log.i(TAG,">perf_disable: Handle errors");
                }
            });

            // On isWildRed devices, performance collection is switched off right away, without
            // waiting for the asynchronous listeners above.
            if (isWildRed()) {
                Log.i(TAG,"PerformanceCollectionEnabled:false");
                FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
            }

            // Logs whatever values are available at this moment. The asynchronous default, fetch
            // and activate tasks above may still be running.
            for (Map.Entry<String, FirebaseRemoteConfigValue> entry : mFireBaseRemoteConfig.getAll().entrySet()) {
                Log.i(TAG, "FirebaseRemoteConfig Key: " + entry.getKey() + " Value: " + entry.getValue().asString());
            }

            // Sets a 600-second minimum interval for fetches that run after these settings apply.
            // The fetch(3600) above passed its own interval.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(600)
                    .build();
            mFireBaseRemoteConfig.setConfigSettingsAsync(configSettings);

            Log.i(TAG,"fpr_session_max_duration_min: "+mFireBaseRemoteConfig.getValue("fpr_session_max_duration_min").asString());
            mFireBaseRemoteConfig.activate();

            mFireBaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener( task -> {
                        if (task.isSuccessful()) {
                            // updated is true only when newly fetched values replaced the active
                            // ones.
                            boolean updated = task.getResult();
                            Log.d(TAG, "Config params updated: " + updated);
                            Log.i(TAG, "OnCompleteListener fpr_session_max_duration_min: " + mFireBaseRemoteConfig.getValue("fpr_session_max_duration_min").asString());
                        }
                    });

        } catch (NullPointerException | NoSuchFieldError | NoSuchMethodError | ClassCircularityError | IllegalStateException e)
        { e.printStackTrace(); };


        Login2Activity.bFirstStart = true;
        // Empties the app cache directory on every start; see cacheDir.
        cacheDir(getCacheDir().getPath());

        try {
            // TryMe reads the current default handler in its field initializer. It must therefore
            // be built after the crash reporters have installed theirs, so that it can chain to
            // them.
            Thread.setDefaultUncaughtExceptionHandler(new TryMe());
        } catch (NoSuchFieldError e) { e.printStackTrace(); }
        // Applies per-device player and stream defaults to preferences before any screen reads
        // them.
        initStreams();

        try {
            // Replaces the three system typeface slots with bundled font files. The toast text
            // size cast works out to (int)24.2 = 24.
            TypefaceUtil.overrideFont(getApplicationContext(), "SANS_SERIF", "fonts2/OpenSans-Semibold.ttf");
            TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts2/OpenSans-Regular.ttf");
            TypefaceUtil.overrideFont(getApplicationContext(), "DEFAULT", "fonts2/OpenSans-Regular.ttf");
            Toasty.Config.getInstance()
                    .tintIcon(true) // optional (apply textColor also to the icon)
                    .setTextSize( (int)(22*1.1) )
                    .setToastTypeface(Typeface.SANS_SERIF)
                    .apply(); // required
        } catch (NoSuchFieldError e) { e.printStackTrace(); }

        // Seeds the audio language list only when it is empty, so a stored choice is kept.
        if (GlobalVar.GlobalVars().getPrefStr("audio_list").isEmpty()){
            GlobalVar.GlobalVars().setPrefStr("audio_list", "rus");
        }

        try {
            // The first connectivity poll runs 10 seconds after startup on the main looper. From
            // then on checksOnline schedules itself.
            new Handler().postDelayed(this::checksOnline, 10000);
            } catch (NoSuchMethodError e) { e.printStackTrace(); }

        Log.i(TAG,"brand:"+ Build.MANUFACTURER+" MODEL:"+Build.MODEL);


        // initChannels does nothing outside television UI mode. initTopics picks its topic from
        // the login state at this moment.
        initChannels();
        freeMemory();
        initTopics();


        try {
            // All three calls share one try, so an exception in Device.getUniqueID skips
            // MediaState.init as well.
            audioManager = (android.media.AudioManager)getSystemService(Context.AUDIO_SERVICE);
            Crashlytics.setString("device_serial",Device.getUniqueID());
            MediaState.init();
        }
        catch (RuntimeException e){ e.printStackTrace(); }

        // The TNS counter starts only when the use_tns_counter resource is true.
        if (getResources().getBoolean(R.bool.use_tns_counter))
            TNSCounter.init();
    }

    /**
     * Runs the same recursive cache wipe as onCreate, but swallows runtime exceptions.
     */
    private void clearCache(){
        try {
            File cache = this.getCacheDir();
            cacheDir(cache.getPath());
        }
        catch (RuntimeException e){ e.printStackTrace(); }
    }
    public static AudioManager getAudioManager(){return audioManager;}

    /**
     * Chooses player and stream preferences per device. player_type defaults to true on API 21+
     * when unset and is forced true for several model strings. The stream defaults (type 3,
     * stream_list UDP) are applied only while no stream type is stored, so a stored choice is
     * never overwritten here.
     */
    protected void initStreams(){
        @SuppressLint("MissingPermission") String deviceName=DeviceName.getDeviceName();
        Log.i(TAG,"deviceName:"+deviceName);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            if (!GlobalVar.GlobalVars().isSetPrefBoolean("player_type"))
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
        } ;

        if (Build.MODEL.contains("BRAVIA")) GlobalVar.GlobalVars().setPrefBoolean("player_type", true);

        if (deviceName.equals("NVIDIA SHIELD Android TV")) {
            GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
        }
        if (deviceName.equals("Rockchip rk322x-box")) {
            GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
        }


        // -1 is the default returned when stream_type was never stored.
        int iKode=GlobalVar.GlobalVars().getPrefInt("stream_type",-1);

        // For this model, player_type is set false only when no stream type is stored. If the
        // screen_mode sysfs file also exists, the branch further down runs afterwards and sets
        // player_type back to true.
        if (iKode==-1 && Build.MODEL.contains("NV501")){
            GlobalVar.GlobalVars().setPrefBoolean("player_type", false);
            Channel.Stream.setStreamType(3L);
            GlobalVar.GlobalVars().setPrefStr("stream_list", "UDP");
        }

        if(isXiaomi()>0 ){
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type",true)){
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
            }
        }

        if(iKode==-1){
            // The presence of this sysfs node selects player_type true and UDP stream type 3,
            // again only while no stream type is stored.
            if (new File("/sys/class/video/screen_mode").exists() ){
                Log.i(TAG,"Amlogic found, setting player type.");
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                Channel.Stream.setStreamType(3L);
                GlobalVar.GlobalVars().setPrefStr("stream_list", "UDP");

            } else {
                Log.i(TAG,"Amlogic not found.");
            }
        }

        try {
            // A stored display_format of 0 becomes 3, and display_list is written as "3" on every
            // start. If getPrefInt throws ClassCastException, the catch applies the same value 3.
            if (GlobalVar.GlobalVars().getPrefInt("display_format",-1)==0){
               DisplayFormat.setDisplayFormat(3L);;
            }
            GlobalVar.GlobalVars().setPrefStr("display_list", String.valueOf(3));
        }

        catch (ClassCastException e) { e.printStackTrace(); DisplayFormat.setDisplayFormat(3L); GlobalVar.GlobalVars().setPrefStr( "display_list", String.valueOf(3));}

        // When no stream type is stored and the video mode is neither HLS nor COMPRESS, the stream
        // defaults to type 3, with stream_list set to the UDP enum name.
        VideoMods sMods=GlobalVar.GlobalVars().videoMode();


        if (iKode==-1){
            switch (sMods){
                case HLS:
                case COMPRESS:
                    break;
                default:
                    Channel.Stream.setStreamType(3L);
                    GlobalVar.GlobalVars().setPrefStr("stream_list", String.valueOf(VideoMods.UDP));
                    break;
            }
        }
    }

    /**
     * Subscribes the device to one messaging topic. The result is only logged, so a failed
     * subscription is not retried here. Delivery-metrics export is switched on both before and
     * after the subscription.
     */
    public void initTopic(String sTopic){

        try {
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
            FirebaseMessaging.getInstance().subscribeToTopic(sTopic)
                    .addOnSuccessListener(aVoid -> Log.i(TAG, "subscribeToTopic:" + sTopic))
                    .addOnCanceledListener(() -> Log.i(TAG,"subscribeToTopic:"))
                    .addOnFailureListener(e -> Log.i(TAG, "Failure subscribeToTopic:"+sTopic));
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);

        } catch (NullPointerException e) { e.printStackTrace(); }
        catch (RuntimeException | NoSuchMethodError | AbstractMethodError e) { e.printStackTrace(); }

    }

    /**
     * Every device subscribes to the last three topics. It subscribes to exactly one of the first
     * two, depending on Auth.isAuth when initTopics runs.
     */
    private  static final String Authorized="authorized_";
    private  static final String newUser="unauthorized_";
    private  static final String allUsers="all_users";
    private  static final String allUsersCondition="all_users_condition";
    private  static final String system="system";

    protected void initTopics(){

        if (Auth.isAuth()) initTopic(Authorized); else initTopic(newUser);

        initTopic(allUsers);
        initTopic(allUsersCondition);
        initTopic(system);
    }

    /**
     * Unsubscribes and logs success or cancellation. Failures are not reported.
     */
    public void removeTopic(String sTopic){
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(sTopic)
                    .addOnSuccessListener(aVoid -> Log.i(TAG,"unsubscribeFromTopic:"+sTopic))
                    .addOnCanceledListener(() -> Log.i(TAG,"unsubscribeFromTopic:"));
        } catch (RuntimeException e) { e.printStackTrace(); }
    }

    /**
     * After login, drops the unauthorized_ topic. authorized_ is not subscribed here; initTopics
     * adds it on a later start.
     */
    public void removeNewUser(){
        if (Auth.isAuth())  removeTopic(newUser);
    }


    /**
     * Logs used heap before and after requesting finalization and garbage collection. The runtime
     * may ignore these requests, so the two numbers can match.
     */
    private void freeMemory(){
        try {
            memory("start freeMemory");
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
            memory("stop freeMemory");
        }
        catch (Exception e){e.printStackTrace();}
    }


    /**
     * pushNotifications is a FIFO queue filled by setPushNotification and drained one item at a
     * time by runNotification. pushNotification holds the head item while it is being handled.
     */
    private PushNotification pushNotification;
    private ArrayList<PushNotification> pushNotifications=new ArrayList<>();

    /**
     * Only appends to the queue. The notification appears on a later checksOnline poll, at most
     * one every five minutes.
     */
    public void setPushNotification(PushNotification pushNotification) {
        this.pushNotifications.add(pushNotification);
        Log.i(TAG,"setPushNotification");
    }

    /**
     * Non-null while a notification dialog is on screen, which blocks showing another.
     */
    private NotificationDialog notificationDialog;



    /**
     * Runs on every checksOnline poll but acts only when more than 300000 ms (5 minutes) have
     * passed since notificationTime. It needs an auth token and a foreground activity. The head
     * item is dropped unshown when access() is false, and removed once it has been shown.
     */
    private void runNotification() {
        long currTime=System.currentTimeMillis();
        if (currTime-notificationTime>300000){
                if (pushNotifications != null && pushNotifications.size() > 0) {
                    Log.i(TAG,"runNotification");
                    pushNotification = pushNotifications.get(0);
                    if (HTTPTransport.tokenExist()) {

                        // With no activity, or only the init screen showing, notificationTime is
                        // backdated by 240000 ms. The 5-minute gate then opens again after 60
                        // seconds instead of 5 minutes.
                        if (WinTools.getActivity() == null || WinTools.getActivity() instanceof InitAppActivity) {
                            notificationTime = currTime - 240000;
                            return;
                        }

                        EventsFrame messageFragment = (EventsFrame) WinTools.getActivity().getSupportFragmentManager().findFragmentById(R.id.messageFragment);
                        if (WinTools.getActivity() instanceof InitAppActivity) return;
                        if (!pushNotification.access()) {
                            Metrics.event("notification_condition_skip_" + pushNotification.getSkipCondition(), pushNotification.id);
                            pushNotifications.remove(0);
                            return;
                        }

                        // The timer restarts before the fragment check. If no message fragment
                        // exists, the head item stays queued and is tried again 5 minutes later.
                        notificationTime = currTime;
                        if (messageFragment != null && pushNotification != null && notificationDialog == null) {
                            notificationDialog = new NotificationDialog(WinTools.getActivity());
                            notificationDialog.show(pushNotification);
                            // Dismiss and cancel both clear the dialog and restart the 5-minute
                            // gap from the moment it closed. Cancel also reports a back-page
                            // metric.
                            notificationDialog.setOnDismissListener(dialog -> {
                                notificationDialog = null;
                                notificationTime = System.currentTimeMillis();
                            });
                            notificationDialog.setOnCancelListener(dialog -> {
                                Metrics.backPage(NotificationDialog.getNotification_count());
                                notificationDialog = null;
                                notificationTime = System.currentTimeMillis();
                            });

                            // A positive id also removes the TV preview row stored under the same
                            // id.
                            if (pushNotification.id > 0) {
                                try {
                                    getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(pushNotification.id), null, null);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                            pushNotifications.remove(0);
                            pushNotification = null;
                        }
                    }
                }
        }
    }

    /**
     * Epoch milliseconds of the last notification attempt. The initial 0 lets the first eligible
     * poll show a notification at once.
     */
    private long notificationTime=0;

    /**
     * For the one model string checked, writes three media properties through
     * SystemControlManager. Both this method and restoreMiBox need GlobalVar's app to be set.
     */
    public static void initMiBox(){
        if (Build.MODEL.equals("MIBOX3")){
            if( GlobalVar.GlobalVars().app() != null){
                SystemControlManager systemControlManager = new SystemControlManager(GlobalVar.GlobalVars().app());
                systemControlManager.setProperty("media.omx.display_mode", "1");
                systemControlManager.setProperty("media.omx.single_mode", "1");
                systemControlManager.setProperty("media.omx.stream_mode", "1");
            }
        }
    }
    /**
     * Sets single_mode and stream_mode back to 0 and leaves display_mode at 1.
     */
    public static void restoreMiBox(){
        if (Build.MODEL.equals("MIBOX3")){
            if( GlobalVar.GlobalVars().app() != null){
                SystemControlManager systemControlManager = new SystemControlManager(GlobalVar.GlobalVars().app());
                systemControlManager.setProperty("media.omx.display_mode", "1");
                systemControlManager.setProperty("media.omx.single_mode", "0");
                systemControlManager.setProperty("media.omx.stream_mode", "0");
            }
        }
    }

    private void readLibraries(){
        countLibrary = 2;
    }

    /**
     * Counts consecutive offline polls. Starting at 2 means the first online poll fires a restart
     * action. After the reset to 0, a restart fires only if an offline poll came in between.
     */
    private int nCheckCounter=2;
    /**
     * Presetting the counter controls the next online check: any value above 0 triggers
     * a player restart once the network is reachable.
     */
    public void checksOnline(int nCheckCounter){
        // Each call polls immediately and starts another self-rescheduling chain, in addition to
        // any chain already running.
        this.nCheckCounter=nCheckCounter;
        checksOnline();
    }


    /**
     * One poll, which also drives runNotification. When online, it polls again after 1500 ms and
     * clears a network error if one is shown. When offline, the counter grows: up to 3 the next
     * poll is in 500 ms. Above 3 the error is shown and polls repeat every 100 ms; starting from
     * 0, the fourth offline poll raises the error.
     */
    public void checksOnline( ) {
        // An exception anywhere in this try skips the postDelayed, so the chain stops until
        // checksOnline is called again.
        try {
            runNotification();
            if (isOnline()) {
                if (nCheckCounter > 0)
                    GlobalVar.GlobalVars().action("restart", 0);
                nCheckCounter = 0;

                if (MessageFragment.isErrorNetwork()) {
                    GlobalVar.GlobalVars().hideError(1);
                    GlobalVar.GlobalVars().action("network_connection_ok", 0);
                }

                new Handler().postDelayed(this::checksOnline, 1500);
            } else {
                nCheckCounter++;
                if (nCheckCounter > 3) {
                    // The error and the action are sent again on every 100 ms poll for as long as
                    // the device stays offline.
                    GlobalVar.GlobalVars().error(new Message(getResources().getString(R.string.error_network_state)),1);
                    GlobalVar.GlobalVars().action("network_connection_error", 0);
                    new Handler().postDelayed(this::checksOnline, 100);
                } else new Handler().postDelayed(this::checksOnline, 500);
            }
        }
        catch (NoSuchMethodError | NullPointerException |  ExceptionInInitializerError | IllegalAccessError e) { e.printStackTrace(); }
        catch (RuntimeException e){ e.printStackTrace(); }
    }


    /**
     * Reports offline only when the ConnectivityManager answers with no active network, or with
     * one that is not connected or connecting. A missing manager, a permission error or any
     * runtime failure counts as online, so it never triggers the network error.
     */
    private boolean isOnline() {
        ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm!=null) {
            try {
                @SuppressLint("MissingPermission") NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    return true;
                }
            } catch (SecurityException e) {
                return true;
            } catch (IllegalArgumentException e) {
                return true;
            } catch (RuntimeException e) { e.printStackTrace(); return true; }
            catch (OutOfMemoryError e) { return true; }
            return false;
        } else return true;
    }

    /**
     * Used heap in bytes is total minus free of the current allocation, not measured against the
     * maximum heap.
     */
    public void memory(String left){
        Runtime rt = Runtime.getRuntime();

        long usedMemory=rt.totalMemory() - rt.freeMemory();
        String info=String.format("usedMemory(%s):%s",left,String.valueOf(usedMemory));
        Log.i(TAG,info);
    }

    /**
     * Walks the tree depth-first and deletes files only. Subdirectories are entered but left in
     * place, empty. A null listing is skipped, and failed deletes are only logged.
     */
    private void cacheDir(String dir){
        try {
            File file = new File(dir);
            if (file.exists()) {
                String[] list = file.list();
                if (list != null) {
                    for (String f : list) {
                        Log.i(TAG, "**************** File " + dir + "/" + f);
                        File delFile = new File(dir + "/" + f);
                        if (delFile.isDirectory()) {
                            // The added trailing slash gives nested paths a doubled separator,
                            // which File normalizes.
                            cacheDir(delFile.getPath() + "/");
                        } else {
                            if (delFile.delete() == false) {
                                Log.i(TAG, "**************** File " + dir + "/" + f + " -- warning delete");
                            }
                        }
                    }
                }
            }
        }
        catch (NoSuchMethodError | NoSuchFieldError e ) { e.printStackTrace(); }
    }

    /**
     * Android calls onTerminate only in emulated processes, so this metric is not expected from
     * real devices.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        Metrics.event("terminate",finishCount++);
    }

    /**
     * Logs a select_content event with the id as a string. Any exception, such as a null analytics
     * instance, is swallowed.
     */
    public void stat(long id, String name){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", String.valueOf(id));
            bundle.putString("item_name",name);
            mFireBaseAnalytics.logEvent("select_content",bundle);
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Compares the network's language code with the current configuration: on API 24+ the
     * lowercased tag list, otherwise the bare language. For example, tags "en-US" become "en-us",
     * which differs from "en", so setLocale is called. An empty network code leaves everything
     * unchanged.
     */
    public void updateLocale(){

        String locale=Users.Network.availableLanguagesCode();
        if (!locale.isEmpty() ) {
            String code=Build.VERSION.SDK_INT>=Build.VERSION_CODES.N? getResources().getConfiguration().getLocales().toLanguageTags():getResources().getConfiguration().locale.getLanguage();
            if (!locale.equals(code.toLowerCase())) setLocale(locale);
        }
    }

    public void setLocale(String localeName){
    }

    /**
     * On logout, clears all launcher history entries, but only when the xiaomi resource flag is
     * set and isXiaomi is non-zero. Errors are logged.
     */
    public void application_logout(){
        if (!getResources().getBoolean(R.bool.xiaomi)) return;
        if (isXiaomi()==0) return;
        try {
            PatchWallUtils.deleteAllHistoryVideos(getBaseContext());
        } catch (SecurityException | IllegalStateException e) {
            Log.i(TAG,"NotifyLive: error"+e.getMessage());
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.i(TAG,"NotifyLive: error2"+e.getMessage());
        }
    }

    /**
     * Writes the current live programme into the launcher history. The deep link carries the
     * channel id and time. An existing entry for the programme id is updated with new position and
     * duration. Otherwise a new entry with posters and episode id is inserted. Duration is the
     * programme end (etm) minus its scheduled start.
     */
    private void PatchWallUtils(Schedule schedule, long time){
        if (!getResources().getBoolean(R.bool.xiaomi)) return;
        if (isXiaomi()==0) return;

        String appLink="content://"+getPackageName()+"/schedule/"+schedule.channel_id+"/"+time
                +"#Intent;action=SCHEDULE;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package=ag.tv.a24h;component=ag.tv.a24h/.TvLoginActivity;end";
        String mediaId=String.valueOf(schedule.program.getId());
        // Requests a cropped 480x720 version of the 2:3 image through query parameters.
        String poster=schedule.program.getImageAr("2:3")+"?w=480&h=720&crop=true";
        try {
            Log.i(TAG,"MI_STAT:"+mediaId);
            if (PatchWallUtils.existHistoryVideo(WinTools.getActivity(), mediaId)) {
                // Position is counted from realTimestamp when it is positive, otherwise from the
                // scheduled start. For example, timestamp 1000, realTimestamp 1010 and time 1100
                // give 90, which passes the 60 check.
                long position=time-schedule.timestamp;
                if (schedule.realTimestamp>0) position=time-schedule.realTimestamp;
                // skip programs watched for less than a minute
                if (position<60) return;

                // The third builder argument is the programme age prefixed with "0-"; age 16 gives
                // "0-16".
                HistoryVideo.Builder builder=new HistoryVideo.Builder(mediaId, appLink, "0-"+schedule.program.age);
                builder.setVerticalPoster(poster).setCP(300003).setPosition(position)
                        .setDuration(schedule.etm()-schedule.timestamp);
                PatchWallUtils.updateHistoryVideo(WinTools.getActivity(), builder.build());
                Log.i(TAG,"NotifyLive updateHistoryVideo pos:"+position);
                Log.i(TAG,"NotifyLive poster:"+poster+" pos:"+position);
            } else {
                long position=time-schedule.timestamp;
                if (schedule.realTimestamp>0) position=time-schedule.realTimestamp;
                if (position<60) return;

                Log.i(TAG,"NotifyLive poster:"+poster+" pos:"+position);
                HistoryVideo.Builder builder=new HistoryVideo.Builder(mediaId, appLink, "0-"+schedule.program.age);
                builder.setVerticalPoster(poster).setEpisodeId(schedule.getStrId()).setPosition(position).setCP(300003)
                        .setVerticalPoster(poster).setHorizontalPoster(poster).setEpisodeId(schedule.getStrId()).setPosition(position)
                        .setDuration(schedule.etm()-schedule.timestamp);
                Log.i(TAG,"NotifyLive: Add NotifyLive builder:"+builder);
                Log.i(TAG,"NotifyLive:"+PatchWallUtils.insertHistoryVideo(WinTools.getActivity(), builder.build()));
            }
        } catch (SecurityException | IllegalStateException e) {
            Log.i(TAG,"NotifyLive: error"+e.getMessage());
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.i(TAG,"NotifyLive: error2"+e.getMessage());
        }
    }

    /**
     * Logs a live view once per schedule: a repeat of the last logged schedule id returns early.
     * lastSchedule is replaced before logging, so even a failure in the logging counts the item as
     * logged.
     */
    private void fabric(Schedule schedule){
        if (lastSchedule!=null && lastSchedule.program!=null && lastSchedule.id.equals(schedule.id)) return;
        lastSchedule=schedule;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("SDK",String.valueOf(Build.VERSION.SDK_INT));
            bundle.putString("item_name",lastSchedule.program.name);
            bundle.putString("content_type","live");
            bundle.putString("item_id","prg-"+lastSchedule.program.id);
            bundle.putString("content_type",lastSchedule.program.name);
            mFireBaseAnalytics.logEvent("view_item",bundle);
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(lastSchedule.program.name)
                    .putContentType("live")
                    .putContentId("prg-"+lastSchedule.program.id));
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Does nothing on isWildRed devices. With a home-screen channel (AndroidChannelId non-zero)
     * and a programme present, it replaces the preview row keyed by programme id. Age above 18
     * returns before either row is written. Without a channel, only the watch-next row is written,
     * whatever the age.
     */
    private void AndroidTV(Schedule schedule, long time){
        if (isWildRed()) return;
        fabric(schedule);
        if (AndroidChannelId!=0) {
            if (schedule.program==null) return;
            PreviewProgram.Builder builder = new PreviewProgram.Builder();
            String poster=schedule.program.getImageTypeAr("poster","16:9");
            Log.i(TAG,"PosterNormal: "+poster);
            // The row weight set below is the current epoch second, so every new insert gets a
            // larger weight than earlier ones.
            if (schedule.program.age>18) return;

            builder.setChannelId(AndroidChannelId)
                    .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
                    .setTitle(schedule.program.name)
                    .setDescription(schedule.program.description)
                    .setPosterArtUri(Uri.parse(poster))
                    .setId(schedule.program.id)
                    .setWeight((int)(System.currentTimeMillis()/1000))
                    .setContentId(String.valueOf(schedule.program.id))
                    .setInternalProviderId(String.valueOf(schedule.program.id));
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) builder.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9);

            if (schedule.episode!=null && schedule.episode.series>0)
                builder.setEpisodeNumber(schedule.episode.series);

            if (schedule.channel_id!=0) {
                // The channel logo URL is the media domain plus the channel id, with cover and
                // 240x135 size parameters.
                String logo=GlobalVar.GlobalVars().app().mediaDomain()+schedule.channel_id+".jpeg?cover=true&w=240&h=135";
                Log.i(TAG,"AndroidTV chanel img:"+logo);
                builder.setLogoUri(Uri.parse(logo));
            }

            String packageName=getPackageName();
            Intent intent=new Intent(this, startActivity);
            intent.setAction("SCHEDULE");
            intent.setData(Uri.parse("content://"+packageName+"/schedule/"+schedule.channel_id+"/"+time));
            builder.setIntent(intent);

            // Deleting first replaces any row left from an earlier call for the same programme. A
            // failed delete is ignored and the insert still runs.
            try {
                getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(schedule.program.id), null, null);
            } catch (Exception e) { e.printStackTrace(); }

            try {
                Log.i(TAG,"AndroidTV:"+getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues()));
            } catch (IllegalArgumentException e) { e.printStackTrace(); }
        }
        // The watch-next row is written whenever a programme exists, even without a home-screen
        // channel.
        if (schedule.program!=null) AndroidTV(schedule.program);
    }

    /**
     * Replaces the watch-next entry for the programme with a movie-type row whose last engagement
     * time is now. Its intent uses the PREVIEW action with the programme id in the data path, and
     * the NEW_TASK flag.
     */
    private void AndroidTV(Program program){
        if (isWildRed()) return;
        WatchNextProgram.Builder builder = new WatchNextProgram.Builder();
        String poster=program.getImageTypeAr("poster","16:9");
        Log.i(TAG,"PosterNormal: "+poster);

        builder.setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                .setTitle(program.name)
                .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                .setDescription(program.description)
                .setPosterArtUri(Uri.parse(poster))
                .setId(program.id)
                .setContentId("program"+program.id)
                .setInternalProviderId(String.valueOf(program.id));
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) builder.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9);

        String packageName=getPackageName();
        Intent intent=new Intent(this, startActivity);
        intent.setAction("PREVIEW");
        intent.setData(Uri.parse("content://"+packageName+"/program/"+program.id));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setIntent(intent);

        try {
            getContentResolver().delete(TvContractCompat.buildWatchNextProgramUri(program.id), null, null);
        } catch (Exception e) { e.printStackTrace(); }

        try {
            Log.i(TAG,"AndroidTV Program:"+getContentResolver().insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, builder.build().toContentValues()));
        } catch (IllegalArgumentException e) { e.printStackTrace(); }
    }

    /**
     * The same once-per-item logging as for schedules, keyed by video id.
     */
    private void fabric(Video video){
        if (lastVideo!=null && lastVideo.id==video.id) return;
        lastVideo=video;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("SDK",String.valueOf(Build.VERSION.SDK_INT));
            bundle.putString("item_name",lastVideo.name);
            bundle.putString("content_type","vod");
            bundle.putString("item_id","video-"+lastVideo.id);
            mFireBaseAnalytics.logEvent("view_item",bundle);
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(lastVideo.name)
                    .putContentType("vod")
                    .putContentId("video-"+lastVideo.id));
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Publishes VOD progress in three steps: the preview row, the launcher history when the xiaomi
     * flag is set, then one view event per video. position is in milliseconds.
     */
    public void NotifyVideo(Video video, int episode, long position){
        AndroidTV(video,episode,position);
        if (getResources().getBoolean(R.bool.xiaomi)) PatchWallUtilsVideo(video,episode,position);
        fabric(video);
    }

    /**
     * With no foreground activity, retries the whole of NotifyVideo after 100 ms. This repeats
     * every step, including the preview row and the call to fabric, which skips an item already
     * logged.
     */
    private void PatchWallUtilsVideo(Video video, int episode, long position){
        AndroidTV(video,episode,position);
        if (isXiaomi()==0) return;
        if (!getResources().getBoolean(R.bool.xiaomi)) return;

        if (WinTools.getActivity()==null) {
            Log.i(TAG,"NotifyLive skip");
            // retry once an activity is available
            new Handler().postDelayed(() -> NotifyVideo(video,episode,position), 100);
            return;
        }

        // Integer division happens before Math.round, so 125900 ms gives 125 seconds.
        long seconds=Math.round(position/1000L);
        // The media id is the negated video id; id 42 gives "-42".
        String mediaId=""+(-video.id);
        String appLink="content://"+getPackageName()+"/video/"+video.id+"/"+episode+"/"+seconds
                +"#Intent;action=VIDEOPLAY;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package=ag.tv.a24h;component=ag.tv.a24h/.TvLoginActivity;end";
        Log.i(TAG,"MI_STAT:"+mediaId);

        // An existing entry gets only its position updated. A new entry is created with title,
        // cover poster and episode.
        if (PatchWallUtils.existHistoryVideo(this, mediaId)) {
            HistoryVideo.Builder builder=new HistoryVideo.Builder(mediaId, appLink, "0-"+video.age).setCP(300003);
            builder.setPosition(seconds);
            PatchWallUtils.updateHistoryVideo(WinTools.getActivity(), builder.build());
            Log.i(TAG,"NotifyLive appLink:"+appLink);
            Log.i(TAG,"NotifyLive updateHistoryVideo pos:"+seconds);
        } else {
            String poster=video.getImage("cover")+"?w=480&h=720&crop=true";
            Log.i(TAG,"NotifyLive poster:"+poster+" pos:"+seconds);
            HistoryVideo.Builder builder=new HistoryVideo.Builder(mediaId, appLink, "0-"+video.age);
            builder.setTitle(video.name).setCP(300003).setVerticalPoster(poster).setHorizontalPoster(poster)
                    .setEpisodeId(String.valueOf(episode)).setPosition(seconds).setDuration(seconds);
            Uri uri=PatchWallUtils.insertHistoryVideo(WinTools.getActivity(), builder.build());
            Log.i(TAG,"NotifyLive appLink:"+appLink);
            Log.i(TAG,"NotifyLive:"+uri);
            Log.i(TAG,"NotifyLive builder"+builder);
        }
    }

    /**
     * Needs a home-screen channel. Replaces the preview row keyed by video id with a 2:3 clip
     * whose intent reopens the video at the given episode and second.
     */
    private void AndroidTV(Video video, int episode, long position){
        if (isWildRed()) return;
        if (AndroidChannelId==0) return;

        long seconds=Math.round(position/1000L);
        PreviewProgram.Builder builder = new PreviewProgram.Builder();
        String poster=video.getImage("cover");
        Log.i(TAG,"PosterNormal:"+poster);

        builder.setChannelId(AndroidChannelId)
                .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
                .setTitle(video.name)
                .setDescription(video.description)
                .setPosterArtUri(Uri.parse(poster))
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3)
                .setId(video.id)
                .setWeight((int)(System.currentTimeMillis()/1000))
                .setContentId(String.valueOf(video.id))
                .setInternalProviderId(String.valueOf(video.id));

        // The VIDEOPLAY intent carries the video id, episode and start second in its data path.
        Intent intent=new Intent(this, startActivity);
        intent.setAction("VIDEOPLAY");
        intent.setData(Uri.parse("content://"+getPackageName()+"/video/"+video.id+"/"+episode+"/"+seconds));
        builder.setIntent(intent);

        // Delete and insert share one try, so an IllegalArgumentException from the delete also
        // skips the insert.
        try {
            getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(video.id), null, null);
            Log.i(TAG,"AndroidTV:"+getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues()));
        } catch (IllegalArgumentException e) {
            Log.i(TAG,"AndroidTV error delete");
        }
    }

    public long getAndroidChannelId() {
        return AndroidChannelId;
    }

    /**
     * Row id of the app's home-screen channel in the TV provider. 0 means there is none, and only
     * initChannels sets it, from the AndroidTVChannel pref or from a new insert.
     */
    private long AndroidChannelId=0;

    /**
     * Returns false until GlobalVar's app is set. The UiModeManager is cached in a static field
     * after the first lookup.
     */
    public static boolean isTV(){
        if (GlobalVar.GlobalVars().app()==null) return false;
        if (uiMode==null) uiMode = (UiModeManager) GlobalVar.GlobalVars().app().getSystemService(Context.UI_MODE_SERVICE);
        return uiMode!=null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Runs on API 22+ and only in television UI mode. If no channel id is stored, it creates a
     * preview channel (API 26+), stores its id and logo, and asks for it to be made browsable.
     * Otherwise it refreshes name and logo when the channel_icon_version resource no longer
     * matches the stored value. It then creates the recommend notification channel on API 26+.
     */
    public void initChannels() {
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP) return;


        try {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager == null) return;
            if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION)
                return;

            // The assignment inside the test loads the stored id into AndroidChannelId, and the
            // branch runs only when that id is 0.
            if (0 == (AndroidChannelId = GlobalVar.GlobalVars().getPrefLong("AndroidTVChannel", 0))) {
                String packageName = getPackageName();
                String appLinkUri = "content://" + packageName
                        + "/#Intent;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package="
                        + packageName + ";component=" + packageName + "/.TvLoginActivity;end";
                Log.i("24h", "appLink:" + appLinkUri);
                androidx.tvprovider.media.tv.Channel.Builder builder = new androidx.tvprovider.media.tv.Channel.Builder();
                builder
                        .setType("TYPE_PREVIEW")
                        .setDisplayName(getString(R.string.app_name))
                        .setAppLinkIntentUri(Uri.parse(appLinkUri));
                Intent appLinkIntent = new Intent(this, startActivity);

                builder.setAppLinkIntent(appLinkIntent);

                Log.i("24h", "AndroidTV channelId:" + AndroidChannelId);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {

                        // insert returns null when the provider rejects the row. No id is stored
                        // then, so the next start tries again.
                        Uri channelUri = getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());


                        if (channelUri != null) {
                            Log.i("24h", "channelUri:" + channelUri);
                            long channelId = ContentUris.parseId(channelUri);
                            GlobalVar.GlobalVars().setPrefLong("AndroidTVChannel", channelId);

                            ChannelLogoUtils.storeChannelLogo(this,
                                    channelId,
                                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_round));
                            TvContractCompat.requestChannelBrowsable(this, channelId);
                        }

                        initChannelsRecommend();;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Raising the channel_icon_version integer resource makes the next start rewrite
                // name and logo for the main channel and, if one is stored, for the recommend
                // channel.
                if (getResources().getInteger(R.integer.channel_icon_version) != GlobalVar.GlobalVars().getPrefInt("channel_icon_version", 0)) {
                    updateChannels(AndroidChannelId, getString(R.string.app_name));
                    long recommendId = GlobalVar.GlobalVars().getPrefLong("AndroidTVChannelRecommend", 0);
                    if ( recommendId!=0)
                        updateChannels(recommendId, getString(R.string.app_name));
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                initChannelsRecommend();
            }
        }

        catch (NullPointerException e) { e.printStackTrace(); }
        catch (IllegalArgumentException | ClassCircularityError | SQLiteException | NoSuchMethodError e) {
            e.printStackTrace();
        }
        catch (RuntimeException e){ e.printStackTrace(); }
    }

    /**
     * Reads the channel row and, if it exists, rebuilds it with the new display name and writes it
     * back. The logo is stored and the version pref updated even when no row was found.
     */
    protected void updateChannels(long channelId,String channelName)
    {
        try {
            String uri =String.format(Locale.ENGLISH, "content://android.media.tv/channel/%d", channelId);
            Log.i("24h","androidChannelId:"+channelId+" => "+channelName);

            Cursor channelCursor=getContentResolver().query(Uri.parse(uri),null,null,null,null);
            if (channelCursor!=null && channelCursor.getCount()!=0) {
                channelCursor.moveToNext();
                androidx.tvprovider.media.tv.Channel channel = androidx.tvprovider.media.tv.Channel.fromCursor(channelCursor);

                androidx.tvprovider.media.tv.Channel updatedChannel= new androidx.tvprovider.media.tv.Channel.Builder(channel)
                        .setDisplayName(channelName)
                        .build();
                getContentResolver().update(
                        TvContractCompat.buildChannelUri(updatedChannel.getId()),
                        updatedChannel.toContentValues(), null, null);
                Log.i("24h","channel_icon_version:update name");
            }

            Log.i("24h","channel_icon_version:update icon");
            ChannelLogoUtils.storeChannelLogo(this,
                    channelId,
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_round));
            // Recording the version last keeps this update from running again on the next start.
            GlobalVar.GlobalVars().setPrefInt("channel_icon_version",
                    getResources().getInteger(R.integer.channel_icon_version));
        }
        catch (NoClassDefFoundError e){ e.printStackTrace(); }
    }

    /**
     * Creates, or keeps, a low-importance notification channel whose id is the package name plus
     * _recommend. NotificationChannel needs API 26, so both callers guard it with an O check.
     * Recreating an existing id keeps the settings the user changed.
     */
    private void initChannelsRecommend(){
        NotificationManager mNotificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel name is the app name followed by a fixed suffix.
        String name       = this.getString(R.string.app_name)+" \u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u044e\u0442";
        String channelOne = this.getPackageName()+"_recommend";
        NotificationChannel notificationChannel = new NotificationChannel(channelOne,
                name,
                NotificationManager.IMPORTANCE_LOW );


        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(R.color.menuFocus);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Reads a system property through reflection on the hidden SystemProperties.get. Null means
     * the lookup itself failed; the exception is printed.
     */
    private static String getSystemProperty(String propName) {
        String val = null;
        try {
            val = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, propName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;
    }


    /**
     * Matches the ro.product.model property against four model names by substring. A null property
     * makes contains throw, and the catch turns that into false.
     */
    public boolean isIconBit(){
        try {
            String dev = getSystemProperty("ro.product.model");
            if(dev.contains("iconBIT XDS 300"))
                return true;
            else if(dev.contains("iconBIT Movie Quatra"))
                return true;
            else if(dev.contains("iconBIT Movie One"))
                return true;
            else if(dev.contains("iconBIT Home"))
                return true;
            else
                return false;
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /**
     * Case-insensitive substring match; both the brand and the model must match.
     */
    public static boolean isSony() {
        String brand= Build.BRAND;
        String model= Build.MODEL;
        return (brand.toUpperCase().contains("SONY") && model.toUpperCase().contains("BRAVIA"));
    }

    /**
     * True when the vendor version property is non-empty. Every call does a fresh reflective
     * lookup.
     */
    public static boolean isWildRed(){
        String sysWildRedVersion = getSystemProperty("sys.wildred.version");
        return (sysWildRedVersion!=null && !sysWildRedVersion.isEmpty());
    }

    /**
     * Fills the {amount} and {symbol} placeholders of a format string. Without a network currency,
     * the resource format and currency are used. With one, below API 21 the ASCII name is used,
     * otherwise the UTF name, or the ISO code when that is empty. The network's format then
     * replaces the resource one. For example, "{symbol}{amount}" with "9.99" and "$" gives
     * "$9.99".
     */
    public String amount(float amount) {

        String format = getString(R.string.format);
        String sAmount=getString(R.string.amount,amount);
        String sCurrency=getString(R.string.currency);

        if (Users.network!=null && Users.network.currency!=null) {
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) sCurrency=Users.network.currency.asciiNAME;
            else  {
                sCurrency=Users.network.currency.utfNAME;
                if (sCurrency.isEmpty()) sCurrency=Users.network.currency.isoCode;
            }
            format=Users.network.currency.format;
        }

        return format.replace("{amount}",sAmount).replace("{symbol}",sCurrency);
    }


    /**
     * Uses the network-provided URL when it is non-null and non-empty, else the resource default.
     * mediaDomain follows the same rule.
     */
    public String staticDomain(){
        if (Users.network!=null && Users.network.static_url!=null && !Users.network.static_url.isEmpty())
            return Users.network.static_url;
        else
            return getString(R.string.static_domain_default);
    }
    public String mediaDomain(){
        if (Users.network!=null && Users.network.media_url!=null && !Users.network.media_url.isEmpty())
            return Users.network.media_url;
        else
            return getString(R.string.media_domain_default);
    }


    /**
     * Reads ANDROID_ID through GlobalVar's app, so onCreate must have set the app first.
     */
    public static String getAndroidSerial(){

        return Settings.Secure.getString(GlobalVar.GlobalVars().app().getContentResolver(),
                Settings.Secure.ANDROID_ID);

    }

    /**
     * Starts from ANDROID_ID, replaced by the vendor hardware id on isWildRed devices when that id
     * is non-empty. For models containing the one listed string, the serial is taken from a
     * persist property instead, and it becomes null if that read fails.
     */
    public static String getVendorSerial(){
        String serial =getAndroidSerial();
        try {

            if (isWildRed()) {
                String  sysWildRedSerial = getSystemProperty("sys.wildred.hw_id");
                if ( sysWildRedSerial!=null && !sysWildRedSerial.isEmpty())
                    serial =sysWildRedSerial;

            }

        }
        catch (RuntimeException e){ e.printStackTrace(); }

        if (Build.MODEL.contains("Vermax")){
            String vermaxSerial=getSystemProperty("persist.sys.sen5.serialno");
            Log.i("24h","Vermax:"+vermaxSerial+" device_serials:"+serial);
            serial=vermaxSerial;
        }

        return  serial;
    }
    /**
     * Returns the vendor hardware id on isWildRed devices when it is non-empty, otherwise
     * ANDROID_ID. Unlike getVendorSerial, it has no model override.
     */
    public static String getSerials(){
        try
        {
            if (isWildRed()) {
                String sysWildRedSerial = getSystemProperty("sys.wildred.hw_id");
                if ( sysWildRedSerial != null && !sysWildRedSerial.isEmpty())
                    return sysWildRedSerial;

            }
        }
        catch (RuntimeException e){ e.printStackTrace(); }
        return getAndroidSerial();
    }



    /**
     * On isWildRed devices the vendor model property replaces Build.MODEL. getBrand does the same
     * but falls back to Build.BRAND when the property is empty.
     */
    public static String getModel() {
        if (isWildRed()) return getSystemProperty("sys.wildred.model");
        return Build.MODEL;
    }

    public static String getBrand() {
        if (isWildRed()) {
            String sysWildRedBrand = getSystemProperty("sys.wildred.brand");
            if (sysWildRedBrand!=null && !sysWildRedBrand.isEmpty())  return sysWildRedBrand;
        }
        return Build.BRAND;
    }

    /**
     * Returns 1, 2 or 3 for three exact model strings and 0 for any other. Every caller here only
     * compares the result with 0.
     */
    public int isXiaomi() {
        int isMi=0;
        try {
            String model = Build.MODEL;
            Log.i(TAG, "MI:" + model);

            if (model.equals("MiTV-MSSP0")) isMi = 1;
            else if (model.equals("MiTV-AXSO0")) isMi = 2;
            else if (model.equals("MiTV-MSSP1")) isMi = 3;
        }
        catch (NoSuchFieldError e){}

        return isMi;
    }


    public String[] getKeyboardCharsets(){return getResources().getStringArray(R.array.chars_type);}
    /**
     * Type 1 gives digits and 2 the English set. Any other value, including 0, gives the locale
     * set. The long is cast to int first, so values beyond the int range wrap before the switch.
     */
    public String[] getKeyboardChar(long type){
        String[] ret=getResources().getStringArray(R.array.chars_locale);
        switch ((int) type) {
            case 1:
                ret = getResources().getStringArray(R.array.chars_numbers);
                break;
            case 2:
                ret = getResources().getStringArray(R.array.chars_english);
                break;
        }
        return ret;
    }

    /**
     * Epoch milliseconds of the last pingStat run. The initial 0 lets the first call through.
     */
    private long pingStartTime=0;

    class TryMe implements Thread.UncaughtExceptionHandler {
        /**
         * Captured when TryMe is constructed, so it chains to whichever handler was the default at
         * that moment.
         */
        final Thread.UncaughtExceptionHandler oldHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                Log.d("TryMe", "Something wrong happened!");
                Answers.getInstance().onException(new Crash.FatalException(e.getMessage()));
                Metrics.event("crash", 0);

                // The previous handler usually ends the process, so the logging after this call
                // may not run.
                if (oldHandler != null)
                    oldHandler.uncaughtException(t, e);
                if (e.getStackTrace() != null)
                    Log.e("24h", "crash: " + e.getStackTrace().toString());
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Runs at most once per hour (3600*1000 ms). The timestamp is set before loading, so a failed
     * load also waits an hour. onError does nothing.
     */
    public void pingStat(){
        if ((System.currentTimeMillis()-pingStartTime)<3600*1000) return; else pingStartTime=System.currentTimeMillis();

        PingHost.load(new PingHost.PingHostResults.loadCallback() {
            @Override
            public void onLoad(PingHost.PingHostResults result) {
                if (result!=null && result.result!=null){
                    int i=0;
                    for (PingHost host: result.result){
                        // Host i is tested i minutes after loading: 0, 60000, 120000 ms and so on.
                        // Each host gets its own thread with a Looper so the delayed post has a
                        // queue. The loop quits once the test has started its pings.
                        int delay=i++;
                        (new Thread(() -> {
                            final int minute = 60 * 1000;
                            Looper.prepare();
                            new Handler().postDelayed(() -> { host.test(); Looper.myLooper().quit(); }, minute * delay);
                            Looper.loop();
                        })).start();
                    }
                }
            }
            @Override
            public void onError(int code, ag.a24h.api.Message message) {

            }
        });
    }
}
