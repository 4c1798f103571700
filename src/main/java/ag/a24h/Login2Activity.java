/*
 * Runs the app's start-up and sign-in flow. It resolves the network and provider, then
 * authenticates a stored device id, or leads the user through phone-and-code login or a guest
 * account. It can offer a self-update before handing off to profile selection or the main app.
 * Control moves mostly through asynchronous callbacks chained one into the next: onPostCreate →
 * network → auth → Users.self → checkUpdate → startApp → loadProfiles → startWithProfile, with
 * retries posted on Handlers for codes 0 and 504. Shared state sits in static fields such as
 * Auth.currentToken, Users.network, Users.user, Device.device and Profiles.current, and in the
 * preference "device_id_24h", whose emptiness decides between device authentication and the
 * welcome screen. String commands handled in call() let fragments and callbacks steer the flow by
 * name.
 */
package ag.a24h;

import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.App;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.FabricWrapper;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.a24h.pages.InitAppActivity;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.login.LoginCodeFragment;
import ag.a24h.v4.login.LoginPhoneFragment;
import ag.a24h.v4.login.WelcomeFragment;
import ag.a24h.views.AgreementActivity;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.receive.Receive;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import io.sentry.Sentry;
import io.sentry.event.UserBuilder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Login2Activity extends InitAppActivity {
    private static final String TAG = Login2Activity.class.getSimpleName();
    /**
     * Set to this in onCreate, so it refers to the most recently created instance.
     */
    public static EventsActivity self;
    /**
     * Reported as the value of the "create_user" metric and then incremented, so the first report
     * sends 0.
     */
    private static int create_user = 0;
    /**
     * Same pattern as create_user, for the "send_password" metric.
     */
    private static int send_password = 0;
    /**
     * Intent actions for which guestStart signs in a guest account immediately when the network
     * allows guests.
     */
    protected static ArrayList<String> Actions = new ArrayList<>(Arrays.asList("CHANNEL", "PROFILE_TYPE"));
    /**
     * Post-incremented counters sent with the loginFailed and loginOk metrics; being static, they
     * keep counting across instances.
     */
    protected static int loginFailed = 0;
    protected static int loginOk = 0;
    /**
     * dispatchKeyEvent dismisses this dialog on Back, clears it and consumes the key.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Latest update description from App.checkUpdate; selfUpdateStart re-runs the check while this
     * is still null.
     */
    private App appObj;
    /**
     * Time of the last shown network error, used by networkError to allow at most one message per
     * 5 seconds.
     */
    private long networkErrorTime = 0;
    /**
     * onCreate can re-post itself after an inflate or memory failure; this flag keeps
     * super.onCreate from running more than once.
     */
    private boolean isCreate = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        handleIntentRes(intent);
    }

    /**
     * Fades the splash in over 500 ms and shows the loading text while DataMain loads. On success
     * it calls start(); progress text is wrapped in a Message.Error and its message is shown in
     * loadInfo; errors go to showError.
     */
    private void startIntent() {
        if (findViewById(R.id.splash) != null ) {
            findViewById(R.id.splash).animate().alpha(1.0f).setDuration(500).start();
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.loadInfo) != null ) {
            findViewById(R.id.loadInfo).setVisibility(View.VISIBLE);
        }
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                Login2Activity.this.start();
            }

            @Override
            public void onInfo(String text) {
                Message msg = new Message();
                msg.error = new Message.Error(text);
                ((TextView) findViewById(R.id.loadInfo)).setText(msg.error.message);
            }
            @Override
            public void onError(int code, Message msg) {
                showError(msg);
            }
        });
    }

    /**
     * Returns true when the intent's action was taken over and the flow has moved on, false when
     * the caller should continue with normal login. The numeric id comes from the URI's last path
     * segment, e.g. ".../42" gives 42; a non-numeric or missing segment leaves it at 0.
     */
    private boolean handleIntentRes(Intent intent) {
        long profile = 0;
        Uri data = intent.getData();
        if (data != null && data.getLastPathSegment() != null) {
            String lastSegment = data.getLastPathSegment();
            if (lastSegment != null) {
                try {
                    profile = Long.parseLong(lastSegment);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(TAG, "getAction:" + intent.getAction());
        Log.i(TAG, "getData:" + intent.getData());
        Log.i(TAG, "currentToken:" + Auth.currentToken);
        // NOTIFICATION does not return: after storing the parsed push payload on the application
        // it falls through the remaining checks and ends with false.
        if ("NOTIFICATION".equals(intent.getAction())) {
            Metrics.event("deeplink_notification", profile);
            String pushJson = intent.getStringExtra("notification");
            if (pushJson != null && !pushJson.isEmpty()){
                Gson g = new Gson();
                PushNotification push = g.fromJson(pushJson, PushNotification.class);
                ((a24hApplication) getApplication()).setPushNotification(push);
            }
        }
        // Each deep-link action below needs an existing token; without one it returns false so the
        // caller carries on into login while the intent stays unhandled.
        if ("CATALOG".equals(intent.getAction())) {
            Metrics.event("deeplink_catalog", 0);
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("SEARCH".equals(intent.getAction())) {
            // SEARCH is counted under the same "deeplink_catalog" event as CATALOG.
            Metrics.event("deeplink_catalog", 0);
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("PACKET".equals(intent.getAction())) {
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("SETTINGS".equals(intent.getAction())) {
            Metrics.event("deeplink_settings", 0);
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("SCHEDULE".equals(intent.getAction())) {
            Metrics.event("deeplink_schedule", 0);
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("VIDEOPLAY".equals(intent.getAction())) {
            Metrics.event("deeplink_videoplay", 0);
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("VIDEO".equals(intent.getAction())) {
            Metrics.event("deeplink_video", profile);
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("CHANNEL".equals(intent.getAction())) {
            Metrics.event("deeplink_channel", profile);
            if (Auth.currentToken == null) {
                return false;
            }
            startIntent();
            return true;
        } else if ("PREVIEW".equals(intent.getAction())) {
            Metrics.event("deeplink_preview", profile);
            Log.i(TAG, "previewStart");

            Intent profileIntent = new Intent(this, PreviewActivity.class);
            profileIntent.setAction(intent.getAction());
            profileIntent.setData(intent.getData());
            startActivityForResult(profileIntent, 1);
            finish();
            return true;
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Metrics.event("deeplink_search", 0);
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i(TAG, "search:" + query);
        }
        // Looks up the profile type by the parsed id and creates it on the server when none
        // exists, then activates it through profile(). It returns true at once even though
        // activation finishes later.
        if ( "PROFILE_TYPE".equals(intent.getAction())) {
            if (Auth.currentToken == null) {
                return false;
            }
            Metrics.event("deeplink_profile_type", profile);
            Profiles profileObj = Profiles.getProfileType(profile);

            if (profileObj == null) {
                Profiles.create(profile, new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles profile) {
                        Login2Activity.this.profile(profile);
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        GlobalVar.GlobalVars().error(msg, 4);
                    }
                });
            } else {
                profile(profileObj);
            }
            return true;
        }
        return false;
    }

    /**
     * Activates p on the server. On success it becomes Profiles.current and "startApplication" is
     * issued; on failure the profile-selection screen is shown instead.
     */
    void profile(Profiles p) {
        p.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profile) {
                Profiles.current = profile;
                Login2Activity.this.action("startApplication", 0);
            }

            @Override
            public void onError(int code, Message msg) {
                enterProfile();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "isStart:" + a24hApplication.isStart);
        // When the app was already started and another activity is registered in WinTools, that
        // activity is closed with the exit_app result, except on an "enter_phone" launch.
        if (a24hApplication.isStart &&  (WinTools.getActivity()) != null && !getIntent().getBooleanExtra("enter_phone", false /* defaultValue */))
        {
            WinTools.getActivity().setResult(ActivityResult.exit_app.index());
            WinTools.getActivity().finish();
        }

        // Metrics state is reset on every launch except the "enter_phone" re-entry, so that path
        // keeps the running metrics session.
        if (!getIntent().getBooleanExtra("enter_phone", false)) {
            Metrics.initState();
        }
        a24hApplication.isStart = true;
        if (!isCreate) {
            super.onCreate(savedInstanceState);
        }
        a24hApplication.setStartActivity(getClass());
        isCreate = true;

        try {
            setContentView(R.layout.activity_login2);
            self = this;
            if ( bFirstStart ) {
                Metrics.page("login", String.valueOf(init_count++));
            }


            mVersion = findViewById(R.id.versionTop);
            ((a24hApplication) getApplication()).memory("create");
            // A failing receiver start, including a missing native library (UnsatisfiedLinkError),
            // is shown as a network error instead of crashing the activity.
            try {
                Receive.startMainThread();
            } catch (UnsatisfiedLinkError | Exception e) {
                showError(new Message(new Message.Error(getResources().getString(R.string.error_network))));
            }
            ((a24hApplication) getApplication()).memory("Receive");


            // First version line uses a placeholder IP and empty provider; showSupport rewrites it
            // once network data arrives.
            mVersion.setText(getString(R.string.login_app_info, version(), getString(R.string.emptyIP), ""));

            // The second assignment overwrites the first, so device_serials_id ends up as
            // Device.getUniqueID(); deviceAdd and result code 4 register that value.
            device_serials_id = a24hApplication.getSerials();
            device_serials_id = Device.getUniqueID();
            Log.i(TAG, "device_serials_id:" + device_serials_id);

            loginPhoneFragment = new LoginPhoneFragment();
            loginCodeFragment = LoginCodeFragment.instance();
            splash = findViewById(R.id.splash);
        } catch (OutOfMemoryError | InflateException e) {
            new Handler().postDelayed(() -> {
                onCreate(savedInstanceState);
            }, 1000);
        }
        // initChannel uses getSystemService(Class), which exists from API 23 (M), hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initChannel();
        }
        Log.d(TAG, "getExtras: " + getIntent().getExtras());
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }
    }

    /**
     * Reads the channel id resource and the NotificationManager, returning early when the manager
     * is null, then logs the intent extras. NoClassDefFoundError is caught so older framework
     * classes cannot crash start-up.
     */
    private void initChannel() {
        try {
            getString(R.string.default_notification_channel_id);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if ( notificationManager == null ) {
                return;
            }
            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    Log.d(TAG, "Key: " + key + " Value: " + value);
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first network request is posted 100 ms after creation instead of running inline from
        // onPostCreate.
        new Handler().postDelayed(() -> startWithCheck(), 100);
    }

    private void startWithCheck() {
        network();
    }

    private String version() {
        // Fallback version text used when the package lookup fails.
        String v = "1.10";
        try {
            v = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Dedicated handler so network() can cancel a pending networkRestore without touching other
     * posted tasks.
     */
    private final Handler restoreHandel = new Handler();

    /**
     * Re-runs the network request only when WinTools.hideAlert() returns true.
     */
    private void networkRestore() {
        if (WinTools.hideAlert())
            network();
    }

    /**
     * Kept as one Runnable instance because removeCallbacks matches by identity; a new lambda each
     * time could never be removed.
     */
    private final Runnable networkRestore = () -> networkRestore();

    private void network() {
        // Cancels any 60-second restore still pending, so a successful or retried request does not
        // trigger another run later.
        restoreHandel.removeCallbacks(networkRestore);
        Users.network(new Users.NetworkLoad() {
            @Override
            public void onLoad(Users.Network network) {
                try {
                    Users.network = network;
                    Login2Activity.this.action("network", 0, network);
                    if (network.provider != null) {
                        Log.i(TAG, "provider:" + network.provider.name);
                        // If the provider names a proxy, the API base becomes that proxy plus
                        // "v2/" and the request repeats against it. The equality check ends the
                        // loop: on the second reply the base already matches, so the flow goes on
                        // to auth.
                        if (network.provider.proxy != null && !network.provider.proxy.isEmpty()) {
                            String p = network.provider.proxy + "v2/";
                            if (!p.equals(HTTPTransport.api)) {
                                HTTPTransport.api = p;
                                network();
                                return;
                            }
                        }
                    }
                    // Authentication starts only after the network reply and any proxy switch, so
                    // auth always talks to the final API base.
                    auth();
                    showSupport(network);
                } catch (RuntimeException e) {
                    Log.e(TAG, "network reply handling failed", e);
                    finish();
                }
            }


            @Override
            public void onError(int code, Message msg) {
                switch (code) {
                    // Codes 0 and 504 count as connectivity problems: an online check runs, the
                    // request retries after 5 seconds, and a restore is queued for 60 seconds.
                    case 0, 504 -> {
                        GlobalVar.GlobalVars().app().checksOnline();
                        new Handler().postDelayed(() -> network(), 5000);
                        restoreHandel.postDelayed(networkRestore, 60000);
                    }
                    // A 401 drops the stored token and retries at once, so the next request goes
                    // out unauthenticated.
                    case 401 -> {
                        Auth.setToken(null);
                        network();
                        restoreHandel.postDelayed(networkRestore, 60000);
                    }
                    // Other codes show an alert whose button retries. The text is the server error
                    // message when present, otherwise e.g. "http code:500".
                    default -> {
                        if (msg != null) {
                            DialogTools.alert(getString(R.string.message_error), msg.error == null ? "http code:" + code : msg.error.message,
                                    (dialog, which) -> network());
                            restoreHandel.postDelayed(networkRestore, 60000);
                        } else {
                            DialogTools.alert(getString(R.string.message_error), "http code:" + code, (dialog, which) -> network());
                            restoreHandel.postDelayed(networkRestore, 60000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the support line from default contacts, overridden field by field by the provider's
     * landing contacts when present. Null defaults are first turned into "" so the formatting and
     * equals checks below cannot hit null. If the provider gives only a phone, url and email fall
     * back to the defaults. The text is blanked when all three end up empty.
     */
    protected void showSupport(Users.Network network) {
        String support = "";

        if (network.default1.support.url == null) {
            network.default1.support.url = "";
        }
        if (network.default1.support.email == null) {
            network.default1.support.email = "";
        }
        if (network.default1.support.phone == null) {
            network.default1.support.phone = "";
        }

        // The provider logo is loaded only when a non-empty logo address is given.
        if (network.provider != null && network.provider.landing != null && network.provider.landing.logo != null && ! network.provider.landing.logo.isEmpty()) {
            loadLogo(network.provider.landing.logo);
        }

        support = getResources().getString(R.string.login_support, network.default1.support.url,
                network.default1.support.email, network.default1.support.phone);
        if (network.default1.support.url.equals("") && network.default1.support.email.equals("") && network.default1.support.phone.equals("")) {
            support = "";
        }

        if (network.provider != null && network.provider.landing != null && network.provider.landing.support != null) {
            if (network.provider.landing.support.url == null) {
                network.provider.landing.support.url = network.default1.support.url;
            }
            if (network.provider.landing.support.email == null) {
                network.provider.landing.support.email = network.default1.support.email;
            }
            if (network.provider.landing.support.phone == null) {
                network.provider.landing.support.phone = network.default1.support.phone;
            }
            support = getResources().getString(R.string.login_support,
                    network.provider.landing.support.url == null ? network.default1.support.url : network.provider.landing.support.url,
                    network.provider.landing.support.email == null ? network.default1.support.email : network.provider.landing.support.email,
                    network.provider.landing.support.phone == null ? network.default1.support.phone : network.provider.landing.support.phone
            );
            if (network.provider.landing.support.url.equals("") && network.provider.landing.support.email.equals("") && network.provider.landing.support.phone.equals("")) {
                support = "";
            }
        }


        if (findViewById(R.id.support) != null) {
            ((TextView) findViewById(R.id.support)).setText(support);
        }
        Log.i(TAG, "ip:" + network.remote);
        // The version line now shows app version, client IP from network.remote and provider name,
        // or "" without a provider.
        mVersion.setText(getString(R.string.login_app_info, a24hApplication.version(), network.remote, network.provider == null ? "" : network.provider.name));
        PackageInfo packageInfo;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String s = this.getResources().getString(R.string.login_app_info, packageInfo.versionName, network.remote, network.provider != null ? network.provider.name : "");
            if (findViewById(R.id.ipVal) != null) {
                ((TextView) findViewById(R.id.ipVal)).setText(s);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the logo at a scaled 126×160 size by appending w and h query parameters to the
     * address. An IllegalStateException from Picasso is caught and logged instead of crashing.
     */
    protected void loadLogo(String logo) {
        int h = GlobalVar.scaleVal(160);
        int w = GlobalVar.scaleVal(126);
        String logoUrl = logo + "?w=" + w + "&h=" + h;

        Log.i(TAG, "logo url:" + logoUrl);
        if (findViewById(R.id.logoShow1) instanceof ImageView) {
            ImageView logoShow1 = findViewById(R.id.logoShow1);
            if (logoShow1 != null) {
                try {
                    Picasso.get().load(logoUrl).into(logoShow1);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Re-posts itself every 3 hours (3*60*60*1000 = 10,800,000 ms) for as long as
     * WinTools.getActivity() is non-null.
     */
    private static void clear() {
        if (WinTools.getActivity() != null) {
            new Handler().postDelayed(() -> clear(), 3 * 60 * 60 * 1000);
        }
    }

    /**
     * Type 2 means no signed-in device yet and leads to the welcome screen; other types continue
     * into the signed-in start. For example, startEnter(1) → checkUpdate(2) → startApp(2) →
     * startEnter(2) → welcome after 100 ms.
     */
    protected void startApp(int type) {
        Log.i(TAG, "startApp:" + type);
        GlobalVar.GlobalVars().app().updateApplication();
        if (GlobalVar.GlobalVars().app() instanceof a24hApplication) {
            GlobalVar.GlobalVars().app().initTopics();
        }
        if (type == 2) {
            startEnter(type);
            return;
        }
        clear();
        // Without a loaded user there is nothing to start, so the activity closes.
        if (Users.user == null) {
            finish();
            return;
        }

        String serials = a24hApplication.getSerials();

        // Tags crash reports and analytics with the device serials, user email, client IP, user id
        // and guest flag before profiles load.
        if (Users.network != null && Users.user != null) {
            Sentry.getContext().setUser(
                    new UserBuilder()
                            .setId(serials)
                            .setEmail(Users.user.email)
                            .setIpAddress(Users.network.remote)
                            .build()
            );
            Crashlytics.setUserIdentifier(String.valueOf(Users.user.id));
            Crashlytics.setUserEmail(Users.user.email);
            Crashlytics.setUserName(Users.user.userName());
            Crashlytics.setUserName(Metrics.getSession());

            a24hApplication.getFireBaseAnalytics().setUserProperty("Guest", Users.user.is_guest ? "yes" : "no");
            a24hApplication.getFireBaseAnalytics().setUserId(Device.getUniqueID());
        }

        loadProfiles();
    }

    /**
     * Fetches the profile list and then continues with startWithProfile; the list itself is not
     * used here. On error the message is shown, and codes 0 and 504 retry every second.
     */
    protected void loadProfiles() {
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] profiles) {
                startWithProfile();
            }

            @Override
            public void onError(int code, Message msg) {
                showError(msg);
                if (code == 0 || code == 504) {
                    new Handler().postDelayed(() -> loadProfiles(), 1000);
                }
            }
        });
    }

    /**
     * Removes the left margin and makes the splash opaque while deciding where to go.
     */
    protected void startWithProfile() {
        hideMargin();
        findViewById(R.id.splash).setAlpha(1);
        findViewById(R.id.versionTop).setVisibility(View.VISIBLE);
        boolean auto = false;

        String action = getIntent().getAction();
        auto = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        Log.i(TAG, "autologin:" + auto + " bFirstStart:" + bFirstStart);
        // A PLAYBACK launch forces both auto-login and first-start, so the device's current
        // profile is used directly if one exists.
        if (action != null && action.equals("PLAYBACK")) {
            auto = bFirstStart = true;
        }
        // A deep link that can be handled now takes priority over profile selection.
        if (handleIntentRes( getIntent()) ) {
            return;
        }
        Profiles sel = Device.device.currentProfile();
        // The stored profile is reused only when it exists, this is the first start and auto-login
        // is on; otherwise the user picks a profile.
        if (sel == null || !bFirstStart || !auto) {
            enterProfile();
        } else {
            Profiles.current = sel;
            callMain("startApplication", 0, null);
        }
    }

    /**
     * Returns true only when external-storage write access is granted. Otherwise, on API 23 and
     * up, a confirm dialog offers to request the permissions with code 11111. It returns false so
     * the caller stops and resumes from onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DialogTools.confirm("", getString(R.string.update_title_message), getString(R.string.OK), getString(R.string.NO),
                        (dialog, which) -> {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.INSTALL_PACKAGES},
                                    11111);
                        });

            }
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result decides: granted resumes the update, anything else continues
        // start-up with the type saved by checkUpdate.
        if (requestCode == 11111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selfUpdateStart();
            } else {
                startApp(permissionsType);
            }
        }
    }

    /**
     * Type passed to the last checkUpdate, kept so the permission and update-failure paths can
     * resume startApp with it.
     */
    private int permissionsType = 0;

    /**
     * With the self_update flag off, start-up continues at once. Otherwise the latest App is
     * fetched and an update dialog is shown when its version is above R.integer.ver and the device
     * model does not contain "MiTV-", e.g. server 120 against local 115. Fetch errors skip the
     * update.
     */
    protected void checkUpdate(int type) {
        permissionsType = type;
        if (!getResources().getBoolean(R.bool.self_update)) {
            startApp(type);
            return;
        }

        App.checkUpdate(
                new App.AppLoader() {
                    @Override
                    public void onLoad(App value) {
                        appObj = value;
                        String model = Build.MODEL;
                        Log.i(TAG, "Start Update model:" + Build.MODEL);
                        if (!model.contains("MiTV-") && appObj.version > Login2Activity.this.getResources().getInteger(R.integer.ver)) {
                            DialogTools.confirm(
                                    Login2Activity.this.getString(R.string.app_update_title),
                                    Login2Activity.this.getString(
                                            R.string.app_update_message,
                                            appObj.version,
                                            Login2Activity.this.getResources().getInteger(R.integer.ver)
                                    ),
                                    Login2Activity.this.getString(R.string.app_update),
                                    Login2Activity.this.getString(R.string.NO),
                                    (dialog, which) -> {
                                        // The negative button starts the update; any other choice
                                        // continues start-up with the same type.
                                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                                            selfUpdateStart();
                                        } else {
                                            startApp(type);
                                        }
                                    }
                            );
                            // After 100 ms, focus moves to button2, the dialog's negative button,
                            // which here starts the update.
                            new Handler().postDelayed(() -> {
                                if ((DialogTools.getAlertDialog() != null) && (DialogTools.getAlertDialog().findViewById(android.R.id.button2) != null)) {
                                    DialogTools.getAlertDialog().findViewById(android.R.id.button2).requestFocus();
                                }
                            }, 100);
                        } else {
                            startApp(type);
                        }
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        startApp(type);
                    }
                }

        );
    }

    /**
     * Runs only once the storage permission is granted. With no update info yet, it re-runs the
     * check as type 1. On success nothing more happens here; a failure shows an alert that
     * continues start-up with permissionsType.
     */
    private void selfUpdateStart() {
        if (!checkAndRequestPermissions()) {
            return;
        }
        if (appObj == null) {
            checkUpdate(1);
            return;
        }
        appObj.update(success -> {
            if (!success) {
                DialogTools.alert(getString(R.string.title_error), getString(R.string.error_update),
                        (dialog, which) -> startApp(permissionsType));
            }
        });
    }

    /**
     * Type 1 goes through the update check with type 2, which comes back here through startApp(2);
     * any other type shows the welcome screen after 100 ms.
     */
    protected void startEnter(int type) {
        if (type == 1) {
            checkUpdate(2);
        } else {
            new Handler().postDelayed(this::welcome, 100);
        }
    }

    /**
     * Returns true, after starting skipRegister, only when the network allows guests, the launch
     * is not "enter_phone", and the intent action is in Actions.
     */
    protected boolean guestStart() {
        if (Users.network != null && Users.network.is_guest_allowed) {
            Intent intent = getIntent();
            if (!intent.getBooleanExtra("enter_phone", false)) {
                if (intent != null) {
                    if (Actions.contains(intent.getAction())) {
                        skipRegister();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * commitAllowingStateLoss lets the welcome screen be shown from async callbacks even after the
     * activity state has been saved. The Next button gets focus after 100 ms, once the fragment's
     * views exist.
     */
    protected void welcome() {
        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);

        FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
        WelcomeFragment welcomeFragment = new WelcomeFragment();
        fTrans.replace(R.id.MainView, welcomeFragment).commitAllowingStateLoss();
        findViewById(R.id.splash).setVisibility(View.GONE);
        showMargin();
        new Handler().postDelayed(() -> {
            if (findViewById(R.id.btnNext) != null) {
                findViewById(R.id.btnNext).requestFocus();
            }
        }, 100);
    }

    protected void auth() {
        ((a24hApplication) getApplication()).memory("auth");
        // An empty stored device id means this device is not registered: the splash is hidden and
        // the user goes to guest sign-in or the enter flow.
        String currentDeviceID = GlobalVar.GlobalVars().getPrefStr("device_id_24h", "");
        if (currentDeviceID.equals("")) {
            if (splash != null) {
                splash.setAlpha(0f);
            }
            if (splash instanceof ImageView) {
                ((ImageView) findViewById(R.id.splash)).setImageResource(R.drawable.splash_big);
            }
            if (guestStart()) return;
            callMain("startEnter", 0, null);
            return;
        }

        // Runs once per instance: an "enter_phone" launch goes straight to phone entry, sets the
        // exit_app result and turns metadata loading off. enterPhone then flips to false so later
        // auth calls authenticate normally.
        if (enterPhone && getIntent() != null && getIntent().getBooleanExtra("enter_phone", false)) {
            setResult(ActivityResult.exit_app.index());
            DataMain.instance().setLoadMetaData(false);
            enterPhone = false;
            showEnter();
            return;
        }

        Log.i(TAG, "device_id_24h:" + currentDeviceID);
        Auth.device(currentDeviceID, new Auth.accessToken() {
            @Override
            public void onError(int code, Message msg) {
                Log.i(TAG, "onError: " + code);
                // Connectivity errors (0, 504) retry the whole device authentication after 1
                // second, without touching the splash.
                if (code == 0 || code == 504) {
                    new Handler().postDelayed(() -> auth(), 1000);
                    return;
                }

                if (splash != null)
                    splash.setAlpha(0f);

                if (splash instanceof ImageView)
                    ((ImageView) findViewById(R.id.splash)).setImageResource(R.drawable.splash_big);

                // A 401 keeps the stored device id and sends the user through the enter flow.
                if (code == 401) {
                    callMain("startEnter", 0, null);
                    return;
                }

                // Other client-side codes clear the stored id so the next start treats the device
                // as unregistered; e.g. 404 clears it, 502 keeps it. Both then show the error and
                // the welcome screen.
                if (code != 0 && code < 500) {
                    GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                }
                exitEnter(msg);
                welcome();
            }

            @Override
            public void onLoad(Auth.Token value) {
                // The authenticated device becomes the shared Device.device before the user is
                // loaded; startWithProfile later reads its current profile.
                Device.device = value.device;
                Log.i(TAG, "onLoad: ok");
                value.device.updateInterface(null);

                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users value) {
                        // With the user loaded, start-up continues through the update check with
                        // type 1.
                        Login2Activity.this.checkUpdate(1);
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        Log.i(TAG, "code:" + code + " error:" + msg);
                        // Only 504 retries, re-running auth from the stored device id after 1
                        // second; any other user-load error closes the activity.
                        if (code == 504) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    auth();
                                }
                            }, 1000);
                        } else {
                            finish();
                        }
                    }
                });

                Log.i(TAG, "Access: received");
            }
        });
    }

    private void enterProfile() {
        callMain("selectProfile", 0, null);
    }

    /**
     * A null message is replaced with the generic network error. When the visible alert is a
     * NetworkConnectionErrorDialog, an extra alert closes the activity from its button. The error
     * is always reported at level 2.
     */
    private void exitEnter(Message msg) {
        if (msg == null) {
            msg = new Message(new Message.Error(getString(R.string.error_network)));
        }
        if (DialogTools.getAlertDialog() != null && DialogTools.getAlertDialog() instanceof NetworkConnectionErrorDialog) {
            WinTools.alert2(getString(R.string.message_error), msg.error.message,
                    (dialog, which) -> finish());
        }
        GlobalVar.GlobalVars().error(msg, 2);
    }

    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume start");

        // Registers this as the current activity; onCreate and clear read WinTools.getActivity().
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);

        restoreView();
    }

    /**
     * Shifts the main container right by a scaled 300 units to make room beside it; hideMargin
     * sets the same margin back to 0.
     */
    protected void showMargin() {
        View mainView = findViewById(R.id.MainView);
        if (mainView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) mainView.getLayoutParams()).setMargins(GlobalVar.scaleVal(100 * 3), 0, 0, 0);
            mainView.requestLayout();
        }
    }

    private void hideMargin() {
        View mainView = findViewById(R.id.MainView);
        if (mainView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) mainView.getLayoutParams()).setMargins(GlobalVar.scaleVal(100 * 0), 0, 0, 0);
            mainView.requestLayout();
        }
    }

    protected void showEnter() {
        // Uses commit() rather than commitAllowingStateLoss, so it expects to run while the
        // activity state is not yet saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.MainView, loginPhoneFragment).commit();
        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        View mainView = findViewById(R.id.MainView);
        if (mainView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) mainView.getLayoutParams()).setMargins(GlobalVar.scaleVal(100 * 3), 0, 0, 0);
            mainView.requestLayout();

        }

        findViewById(R.id.splash).setVisibility(View.GONE);
    }

    protected void hideSplash() {
        if (splash != null)
            splash.setVisibility(View.GONE);
    }

    /**
     * Shows the splash on top while the token request runs. It uses the phone from the phone
     * fragment and the code from the code fragment. Success moves on to deviceCheck; failure shows
     * the error and hides the splash again.
     */
    public void login() {
        if (splash != null) {
            splash.bringToFront();
            splash.setAlpha(1f);
            splash.setVisibility(View.VISIBLE);
        }

        Auth.token(loginPhoneFragment.getPhone(), loginCodeFragment.getCode(), new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token value) {
                Metrics.event("loginOk", loginOk++);

                deviceCheck();
                FabricWrapper.auth(bNewUser, true, "phone");
            }

            @Override
            public void onError(int code, Message msg) {
                Metrics.event("loginFailed", loginFailed++);

                showError(msg);
                FabricWrapper.auth(bNewUser, false, "phone");
                hideSplash();
            }
        });
    }

    /**
     * Looks for a device in the account whose serial equals this device's unique id. A match
     * stores its id and re-runs auth; no match, or a null list, registers the device through
     * deviceAdd.
     */
    protected void deviceCheck() {
        String device_serials = Device.getUniqueID();
        Device.list(new DeviceList.loadDevices() {
            @Override
            public void onLoad(DeviceList[] value) {
                if (value != null) {
                    for (DeviceList device : value) {
                        Log.i(TAG, "device:" + device.serial + " device_serials:" + device_serials);
                        if (device.serial != null && device.serial.equals(device_serials)) {
                            GlobalVar.GlobalVars().setPrefStr("device_id_24h", device.id);
                            auth();
                            Log.i(TAG, "device:" + device.serial + " device_serials:" + device_serials + " exist");

                            // Returns right after the first match, so deviceAdd runs only when no
                            // serial matched.
                            return;
                        }
                    }
                }
                deviceAdd();
            }

            @Override
            public void onError(int code, Message msg) {
                showError(msg);
                hideSplash();
            }
        });
    }

    /**
     * Registers device_serials_id, stores the returned id under "device_id_24h" and re-runs auth,
     * which now takes the stored-device path.
     */
    private void deviceAdd() {
        Device.add(device_serials_id, new Device.loadDevice() {
            @Override
            public void onLoad(Device value) {
                Metrics.event("add_device", value.getId());
                Log.i(TAG, "device_id_24h:" + value.id);
                GlobalVar.GlobalVars().setPrefStr("device_id_24h", value.id);
                auth();
            }

            @Override
            public void onError(int code, Message msg) {
                showError(msg);
                hideSplash();
            }
        });
    }

    private void sendPassword() {
        // Keeps only digits, e.g. "(12) 345-67" becomes "1234567"; that form is saved under
        // "phone" and sent for the one-time password.
        String phone = loginPhoneFragment.getPhone().replaceAll("[^0-9]+", "");
        // Time of this request in milliseconds, exposed publicly through nSendTime.
        nSendTime = System.currentTimeMillis();
        GlobalVar.GlobalVars().setPrefStr("phone", phone);
        GlobalVar.GlobalVars().hideError(4);
        Auth.otps(phone, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String value) {
                Log.i(TAG, "orps:" + value);
                Metrics.event("send_password", send_password++);
            }

            @Override
            public void onError(int code, Message msg) {
                // 403 ends the attempt with exitEnter. Any other error creates a user for this
                // phone and, on success, sends the password again.
                if (code == 403) {
                    exitEnter(msg);
                } else {
                    Users.create(phone, new Users.UserLoad() {
                        @Override
                        public void onLoad(Users value) {
                            Metrics.event("create_user", create_user++);
                            sendPassword();
                        }

                        @Override
                        public void onError(int i, Message m) {
                            exitEnter(m);
                        }
                    });
                }
            }
        });
    }


    /**
     * A null message is ignored. The errorMessage view is made INVISIBLE, which keeps its layout
     * space, and the message is reported at level 4.
     */
    public void showError(Message msg) {
        if (msg == null) return;
        findViewById(R.id.errorMessage).setVisibility(View.INVISIBLE);
        GlobalVar.GlobalVars().error(msg, 4);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter keys bypass the custom routing and go straight to the default dispatch.
        if (GlobalVar.isEnter(event)) {
            return super.dispatchKeyEvent(event);
        }
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());

        // While DataMain is loading, every other key is consumed and dropped.
        if (DataMain.isLoading()) {
            return true;
        }
        boolean ret = false;

        // Walks up from the focused view. Each ancestor that implements Common and has no GONE
        // ancestor gets the key first; the first one that consumes it stops the walk.
        View c = getCurrentFocus();
        if (c != null) {
            do {
                if (c instanceof Common) {
                    boolean visible = true;
                    View cc = c;

                    // Checks the ancestors above c for GONE, stopping once an ancestor's parent is
                    // no longer a View.
                    do {
                        cc = (View) cc.getParent();
                        if (cc != null) {
                            if (cc.getVisibility() == View.GONE) {
                                visible = false;
                                break;
                            }
                        }
                    } while ((cc != null) && (cc.getParent() instanceof View));
                    if (visible) {
                        if (c.dispatchKeyEvent(event)) {
                            ret = true;
                            break;
                        }
                    }
                }
                if ((c.getParent() instanceof View)) {
                    c = (View) c.getParent();
                } else {
                    break;
                }
            } while (c != null);
        }
        // Base24hFragment fragments get the key only while nothing has consumed it; ret stays true
        // once any of them does.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            Common common;
            if (fragment instanceof Base24hFragment) {
                if (ret) {
                    continue;
                }
                common = (Common) fragment;
                if ((common.dispatchKeyEvent(event))) {
                    ret = true;
                }
            }
        }
        // Back while the progress dialog exists closes it and consumes the key, even if a view or
        // fragment already handled it.
        if (GlobalVar.isBack(event) && mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            return true;
        }

        // Only unhandled keys reach the default dispatch; an IllegalStateException there is logged
        // and the key reported as unhandled.
        if (!ret) {
            try {
                ret = super.dispatchKeyEvent(event);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        }
        return ret;
    }

    /**
     * Loads subscriptions before opening profile selection; the loaded array is not kept here. A
     * GIFT action stops only when isGift() is true. Errors still open profile selection.
     */
    private void selectProfile() {
        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] value) {
                if ("GIFT".equals(getIntent().getAction()) && isGift()) {
                    return;
                }
                Login2Activity.this.startProfile();
            }

            @Override
            public void onError(int code, Message msg) {
                Login2Activity.this.startProfile();
            }
        });

    }

    /**
     * Forwards the launch action, data and "price" extra (default 0) to ProfileActivity with
     * FirstStart set, then closes this screen.
     */
    private void startProfile() {
        GlobalVar.GlobalVars().app().removeNewUser();
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        if (getIntent() != null) {
            profileIntent.setAction(getIntent().getAction());
            profileIntent.setData(getIntent().getData());
            profileIntent.putExtra("price", getIntent().getFloatExtra("price", 0));
            Log.i(TAG, "price: " + getIntent().getFloatExtra("price", 0));

        }
        profileIntent.putExtra("FirstStart", true);
        startActivityForResult(profileIntent, 1);
        finish();
    }

    /**
     * Derives guest credentials from the device. The login is a name-based (version 3, MD5) UUID
     * of model plus serials, and the password is the first 30 characters of Metrics.md5 of brand
     * plus serials. The same device always gets the same pair, and login is tried whether account
     * creation succeeds or fails.
     */
    protected void skipRegister() {
        byte[] bytes = (a24hApplication.getModel() + a24hApplication.getSerials()).getBytes(Charset.defaultCharset());
        final String login = UUID.nameUUIDFromBytes(bytes).toString();
        Log.i(TAG, "UUID:" + login);
        final String password = Metrics.md5(a24hApplication.getBrand() + a24hApplication.getSerials()).substring(0, 30);
        Users.create(login, password, new Users.UserLoad() {
            @Override
            public void onLoad(Users value) {
                login(login, password);
            }

            @Override
            public void onError(int i, Message m) {
                login(login, password);
            }
        });

    }

    /**
     * On success the device check runs next. Codes 0 and 504 retry after 100 ms, and the error is
     * reported on every failure, including the ones being retried.
     */
    private void login(final String login, final String password) {
        Auth.login(login, password, new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token value) {
                Login2Activity.this.action("device_check", 0);
            }

            @Override
            public void onError(int code, Message msg) {
                if (code == 0 || code == 504) {
                    new Handler().postDelayed(() -> login(login, password), 100);
                }
                GlobalVar.GlobalVars().error(msg, 4);
            }
        });
    }

    /**
     * When the check_base_tariff flag is on and DataMain has no base subscription, shows a
     * blocking dialog and returns true so the caller does not start the app. The text fills
     * {name}, {account} and {phone}, using "" when provider data is missing.
     */
    protected boolean checkTariffs() {
        if (getResources().getBoolean(R.bool.check_base_tariff) && DataMain.instance().getBase() == null) {
            String msg = getString(R.string.block_tariff).replace("{name}", Users.user.provider != null ? Users.user.provider.name : "").replace("{account}", Users.user.userName())
                    .replace("{phone}", (Users.user.provider != null && Users.user.provider.landing != null && Users.user.provider.landing.support != null && Users.user.provider.landing.support.phone != null) ? Users.user.provider.landing.support.phone : "");
            DialogTools.confirm(getString(R.string.block_tariff_title), msg, getString(R.string.block_tariff_no_device),
                    getString(R.string.block_tariff_exit), getString(R.string.block_tariff_repeat), (dialog, which) -> {
                        switch (which) {
                            // BUTTON_NEUTRAL rechecks subscriptions, BUTTON_NEGATIVE
                            // deletes this device, then closes; anything else closes.
                            case DialogInterface.BUTTON_NEUTRAL -> selfCheck(11);
                            case DialogInterface.BUTTON_NEGATIVE -> Device.device.delete(new DeviceList.loadDevice() {
                                @Override
                                public void onError(int i, Message m) {
                                    finish();
                                }

                                @Override
                                public void onLoad(DeviceList value) {
                                    finish();
                                }
                            });
                            default -> finish();
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Refreshes subscriptions, retrying every second on error. The result is stored in DataMain,
     * and start-up continues with type only when checkTariffs does not block; checkTariffs' repeat
     * button calls this with type 11.
     */
    protected void selfCheck(int type) {
        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onError(int code, Message msg) {
                new Handler().postDelayed(() -> selfCheck(type), 1000);
            }

            @Override
            public void onLoad(Subscription[] subscriptions) {
                DataMain.setSubscription(subscriptions);
                if (checkTariffs()) {
                    Log.i(TAG, "NO");
                } else {
                    startApp(type);
                }
            }
        });
    }

    @Override
    public void call(String func, long param, JObject jdata) {
        // The superclass handles the command first; names not listed below are left to it alone.
        super.call(func, param, jdata);
        switch (func) {
            case "selectProfile" -> {
                GlobalVar.GlobalVars().hideError(4);
                selectProfile();
            }
            case "skip_register" -> skipRegister();
            case "device_check" -> deviceCheck();
            case "network_connection_ok", "recheck_network" -> network();
            case "EnterPhone2" -> EnterPhone2();
            case "startEnter" -> startEnter(1);
            case "exitApp" -> finish();
            // Opens the agreement screen with request code 0; a login_next result there comes back
            // through onActivityResult as "EnterPhone2".
            case "EnterPhone" -> startActivityForResult(new Intent(this, AgreementActivity.class), 0);
            case "EnterCode" -> enterCode();
            case "enter" -> login();
            case "sendPassword" -> sendPassword();
            case "backCode" -> showEnter();
            case "networkError" -> networkError();
            case "startApplication" -> startApplication();
            case "startApp" -> startApp(1);
            case "ExitCreateProfile" -> {
                GlobalVar.GlobalVars().hideError(4);
                selectProfile();
            }
        }
    }

    /**
     * Allows at most one network-error message per 5 seconds: calls at 0 s and 3 s show one
     * message, a call at 6 s shows another.
     */
    private void networkError() {
        if ((System.currentTimeMillis() - networkErrorTime) < 5000) {
            return;
        }
        networkErrorTime = System.currentTimeMillis();
        GlobalVar.GlobalVars().error(new Message(getResources().getString(R.string.error_network)), 1);
    }

    /**
     * The password request is sent and the code screen shown at once, without waiting for the
     * server's reply.
     */
    protected void EnterPhone2() {
        sendPassword();
        EnterPhone3();
    }

    protected void EnterPhone3() {
        String phone = loginPhoneFragment.getPhone();
        // Stores the phone as typed under "phone24h", unlike sendPassword, which stores digits
        // only under "phone".
        GlobalVar.GlobalVars().setPrefStr("phone24h", phone);
        getSupportFragmentManager().beginTransaction().replace(R.id.MainView, loginCodeFragment).commitAllowingStateLoss();
    }

    protected void enterCode() {
        action("EnterPhone", 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "token:" + Auth.currentToken);
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is first mapped through ActivityResult and then also matched as a raw
        // number below, so one result can trigger both switches.
        switch (ActivityResult.getValue(resultCode)) {
            case start_app -> startApp(1);
            case login_next -> call("EnterPhone2", 0, null);
        }

        Log.i(TAG, "onActivityResult resultCode:" + resultCode);
        switch (resultCode) {
            // Raw codes 1 and 10 close this screen.
            case 1:
            case 10:
                finish();
                break;

            // Raw code 4 registers the device again, stores the new id and re-runs auth; a failure
            // shows the error and closes the screen.
            case 4:
                Device.add(device_serials_id, new Device.loadDevice() {
                    @Override
                    public void onLoad(Device value) {
                        GlobalVar.GlobalVars().setPrefStr("device_id_24h", value.id);
                        auth();
                    }

                    @Override
                    public void onError(int code, Message msg) {
                        showError(msg);
                        finish();
                    }
                });
                break;
        }
    }


    /**
     * Returns false here, so the GIFT check in selectProfile never stops the flow unless a
     * subclass overrides this.
     */
    protected boolean isGift() {
        return false;
    }

    /**
     * Serial sent by deviceAdd and the result-code-4 path; onCreate sets it.
     */
    protected String device_serials_id;
    protected LoginCodeFragment loginCodeFragment;
    protected LoginPhoneFragment loginPhoneFragment;
    /**
     * One-shot flag consumed in auth, so the "enter_phone" shortcut applies only to the first auth
     * call per instance.
     */
    protected boolean enterPhone = true;
    /**
     * Passed to FabricWrapper.auth with each phone-login result.
     */
    protected boolean bNewUser = false;
    public long nSendTime = 0;
    private boolean bStartApplication = false;

}
