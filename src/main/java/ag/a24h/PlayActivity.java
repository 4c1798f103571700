/*
 * Runs the full-screen TV playback screen. It picks a player fragment, then starts a channel, an
 * archive position or a schedule item from the launching intent. It reacts to named events in call
 * and to remote keys in dispatchKeyEvent. Startup runs onCreate, then onPostCreate (createPlayer
 * before initHandler), then onResume, which starts a 200 ms timer; its ticks hide the controls
 * after seven idle seconds and pause playback after the configured idle timeout. idleStart is the
 * shared idle clock, reset by key presses, showControls, onResume and the timeout dialog. Progress
 * events update the on-screen clock and periodically report the watched position, while settings
 * and home are opened as child activities.
 */
package ag.a24h;

import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.system.TimeOut;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.MoreDialog;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.dialog.PlayManDialog;
import ag.a24h.dialog.ScheduleDialog;
import ag.a24h.epg.EpgDialog;
import ag.a24h.home.HomeActivity;
import ag.a24h.pages.ProfileActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.player.Video;
import ag.a24h.v4.player.VideoEXO;
import ag.a24h.v4.player.VideoIJK;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.counters.Metrics;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlayActivity extends EventsActivity {
    private static final String TAG = PlayActivity.class.getSimpleName();

    private View channelNumber;
    private TextView currentTimeView;
    private View playControls;
    private EpgDialog epgDialog;
    private MoreDialog moreDialog;
    /**
     * nProgress is the last "progress" value, shown by showDate in seek mode 0. nProgressSeek is a
     * seek position in seconds, multiplied by 1000 in showDate. timeResume is when resume() was
     * last allowed to run.
     */
    private long nProgress, nProgressSeek, timeResume = 0;
    private Base24hFragment nVideoHolder;

    /**
     * Text last written to currentTimeView, kept so showDate only calls setText when the formatted
     * value changes.
     */
    private String LastStr = "";
    private PlayManDialog playManDialog;
    private boolean controlsVisible = true;

    /**
     * epg_show is a running count sent with the EPG metric. epgIsShow blocks scheduleDialog from
     * the moment showEpg runs until a "hide_epg" event clears it.
     */
    private long epg_show = 0;
    private boolean epgIsShow = false;
    /**
     * Set once the play info dialog has been offered; after that, playUrl treats save_show_epg as
     * true and never offers the dialog again on this screen.
     */
    private boolean save_show_epg_local = false;
    /**
     * checkStart is reset to 0 by the playback intents. playUrl moves it to 1 on the first call
     * and marks the result exit_to_play on later calls, but only while startSchedule is set.
     */
    private int checkStart = 0;
    /**
     * Start of the current idle period in wall-clock ms, compared by updateTimer (7 s hide) and
     * networkErrorChecking (idle pause).
     */
    private long idleStart = 0;
    private boolean timeoutPause = false;
    /**
     * Set only when a PLAYBACK intent's schedule has loaded; it enables the checkStart handling in
     * playUrl.
     */
    private Schedule startSchedule;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Channel.current is cleared so resume() and the EPG dismiss listener treat the screen
            // as having no channel until playback starts one.
            Metrics.page("play", String.valueOf(init_count++));
            Channel.current = null;
            // Setting timeResume here makes an onResume within one second of creation skip
            // resume(), because nothing is playing yet.
            timeResume = System.currentTimeMillis();
            idleStart = System.currentTimeMillis();

            setContentView(R.layout.activity_play);

            channelNumber = findViewById(R.id.Number_fragment);

            currentTimeView = findViewById(R.id.currentTimeView);
            playControls = findViewById(R.id.playControls);
            epgDialog = new EpgDialog(this);

            // A long press on the root layout opens the more/exit dialog through the same
            // "seek_bar_long" event that call handles.
            findViewById(R.id.drawer_layout).setOnLongClickListener(view -> {
                action("seek_bar_long", 0);
                return true;
            });
            // Default result, later changed to exit_to_play by playUrl or reset by the PLAYBACK
            // load.
            setResult(ActivityResult.none.index());

        } catch (OutOfMemoryError | RuntimeException e) {
            // Any runtime failure or out-of-memory error during setup closes the screen instead of
            // leaving it half built.
            finish();
        }
    }

    private void showDate() {
        try {
            if (currentTimeView != null) {
                String s;

                // Only live playback in seek mode 0 shows the wall clock. Otherwise the playback
                // position is shown, and seek positions are in seconds, so a seek of 1,700,000,000
                // becomes 1,700,000,000,000 ms before formatting.
                if (Channel.bPlaybackLive && DataMain.instance().getSeekMode() == 0) {
                    s = TimeFunc.timeShort().format(System.currentTimeMillis());
                } else {
                    long l = (DataMain.instance().getSeekMode() == 0 ? nProgress : nProgressSeek * 1000);
                    s = TimeFunc.timeShort().format(l);
                }
                // Skips the view update when the formatted text is unchanged, since progress
                // events can arrive far more often than the text changes.
                if (!LastStr.equals(s)) {
                    currentTimeView.setText(s);
                    LastStr = s;
                }
            }
        } catch (NullPointerException | OutOfMemoryError | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    private void showControls() {
        // While the EPG dialog is open, the controls stay hidden and the idle clock is not reset.
        if (epgDialog.isShowing()) return;

        if (playControls != null) playControls.setVisibility(View.VISIBLE);
        controlsVisible = true;
        action("seek_bar_state", 1);
        // Resetting the idle clock gives the controls a fresh seven seconds before updateTimer
        // hides them again.
        idleStart =  System.currentTimeMillis();
    }

    private void hideControls() {
        Log.i(TAG,"hideControls");
        if (playControls != null) playControls.setVisibility(View.GONE);
        controlsVisible = false;
        action("seek_bar_state", 0);
        // Focus goes back to the root layout after 100 ms so it is not left on a view inside the
        // hidden controls; dispatchKeyEvent also skips Common views that have a GONE ancestor.
        new Handler().postDelayed(() -> findViewById(R.id.drawer_layout).requestFocus(), 100);
    }

    private void scheduleDialog() {
        // No schedule dialog opens while the EPG is flagged open or when there is no current guide
        // item.
        if (epgIsShow) {
            return;
        }

        if (DataMain.instance().getGuide()!=null) {
            hideControls();
            try {
                new ScheduleDialog(this).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showEpg() {
        // The flag is set at once, but the dialog appears 500 ms later, after the controls have
        // been hidden.
        epgIsShow = true;
        hideControls();
        new Handler().postDelayed(() -> {
            try {
                epgDialog.show();
                ag.counters.Metrics.event("epg_show", epg_show++);
            } catch (OutOfMemoryError e) {
                // An out-of-memory error while opening the EPG frees memory instead of crashing;
                // the dialog is simply not shown.
                freeMemory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500);

        // The listener is set again on every call. After dismissal with no channel playing, a
        // first-start launch opens the more dialog, and any other launch closes the screen.
        epgDialog.setOnDismissListener(di -> {
            restoreView();
            if (Channel.current == null) {
                if (getIntent().getBooleanExtra("FirstStart", false)) {
                    action("seek_bar_long", 0);
                } else {
                    finish();
                }
            }
            ag.counters.Metrics.back("play", String.valueOf(init_count++));
        });
    }

    @Override
    public void call(String key, long progress , JObject data) {
        // The base class handles the event first; the switch below only adds this screen's
        // reactions to the keys it knows.
        super.call(key, progress,  data);

        switch (key) {
            case "hide_epg":
                epgIsShow = false;
                break;
            case "showEPG_UP":
                // Remembers that the user opened the EPG with the up key. playUrl reads this
                // preference and then never offers the play info dialog.
                GlobalVar.GlobalVars().setPrefBoolean("save_show_epg", true);
                // falls through to show the EPG
            case "showEPG":
                showEpg();
                break;
            case "showPlayerControls":
                if (epgDialog.isShowing()) {
                    epgDialog.dismiss();
                }
                showControls();
                break;
            case "scheduleDialog":
                scheduleDialog();
                break;
            case "progress":
                // A progress value drives both the history report (throttled inside saveHistory)
                // and the clock.
                nProgress = progress;
                saveHistory(progress);
                showDate();
                break;
            case "seekChanged":
                // A zero seek position is ignored and leaves nProgressSeek unchanged.
                if (progress==0) {
                    return;
                }
                nProgressSeek = progress;
                // The clock follows the seek position only in a non-zero seek mode, matching the
                // branch chosen in showDate.
                if (DataMain.instance().getSeekMode()!=0) {
                    showDate();
                }
                break;
            case "seek_bar_long":
                exitActionDialog();
                break;
            case "showSettings":
                showSettings();
                break;
            case "showMain":
                showHome();
                break;
            case "playUrl":
                playUrl();
                break;
        }
    }

    private void playUrl() {
        // Resetting the saved position makes the next progress event of 60 or more seconds report
        // history for the new stream at once.
        saveHistory = 0;

        // The info dialog is a candidate only when the preference is false and it has not yet been
        // offered on this screen.
        boolean save_show_epg = GlobalVar.GlobalVars().getPrefBoolean("save_show_epg", true) || (save_show_epg_local && true);
        Log.i(TAG, "check save_show_epg:" + save_show_epg);
        if (!save_show_epg) {
            // With dd uniform in 0 to 100, about 70 percent of calls skip the dialog: for example,
            // 42.7 sets the flag and skips it, while 12.3 leaves it false and the dialog is shown.
            double dd = Math.random() * 100;
            if (dd > 30) {
                save_show_epg = true;
            }
            Log.i(TAG, "key:" + dd);
        }
        if (!save_show_epg) {
            save_show_epg_local = true;
            // At most one info dialog exists. Dismissing it clears the field and shows the
            // controls again, and the controls are hidden 100 ms after it opens so they do not sit
            // over it.
            if (playManDialog == null) {
                try {
                    Metrics.event("play_info",0);
                    playManDialog = new PlayManDialog(this);
                    playManDialog.show();
                    playManDialog.setOnDismissListener(di -> {
                        playManDialog = null;
                        action("showPlayerControls", 0);
                    });
                    new Handler().postDelayed(this::hideControls, 100);
                } catch (OutOfMemoryError | InflateException e) {
                    e.printStackTrace();
                }
            }
        }
        if (startSchedule!=null) {
            // Example: a PLAYBACK intent sets checkStart to 0, the first playUrl moves it to 1,
            // and the next playUrl with startSchedule still set marks the result exit_to_play for
            // the caller.
            switch (checkStart) {
                case 0: {
                    checkStart = 1;
                    break;
                }
                case 1: {
                    setResult(ActivityResult.exit_to_play.index());
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void exitActionDialog() {
        // Only one more dialog may exist, and none is opened once a child activity was launched or
        // the screen is finishing or destroyed.
        if (moreDialog != null) return;
        if (isFinish) return;

        if (isDestroyed()) return;

        if (isFinishing()) return;

        moreDialog = new MoreDialog(this);
        moreDialog.show();
        moreDialog.setOnDismissListener(di -> {
            ag.counters.Metrics.back("play", String.valueOf(init_count++));
            moreDialog = null;
        });
    }

    private void showHome() {
        try {
            // With no selected profile the profile picker opens, otherwise home; this screen then
            // finishes.
            Intent intent = new Intent(this, Profiles.current == null ? ProfileActivity.class : HomeActivity.class);

            intent.setAction("start");
            startActivityForResult(intent, 1);
            finish();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void showSettings() {
        // Playback is paused before either the password prompt or the settings screen appears.
        action("pause", 0);
        // A PIN is asked only when both the parental-controls and settings-access preferences are
        // true.
        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")
                && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {

            NumbersDialog.run(this,getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String text) {
                    // The entered text must equal the user's parental code exactly. A mismatch
                    // shows an error in message slot 4 and a toast, and the boolean is handed back
                    // to NumbersDialog.
                    boolean result = text.equals(Users.user.parental_code);
                    if (!result) {
                        GlobalVar.GlobalVars().error(new ag.a24h.api.Message(getString(R.string.settings_password_error)), 4L);
                        Toasty.error(getBaseContext(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return result;
                }
                @Override
                public void onHide() {
                    Intent intent = new Intent(getBaseContext(), Settings2Activity.class);
                    // Request code 101 is what onActivityResult checks to rebuild the player and
                    // restart after settings.
                    startActivityForResult(intent, 101);
                }
            });
        } else {
            Intent intent = new Intent(this, Settings2Activity.class);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The player fragment must be in place before initHandler starts playback, and the root
        // gets focus so key events start from it.
        createPlayer();
        initHandler();
        findViewById(R.id.drawer_layout).requestFocus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG,"onNewIntent");
        // Replacing the stored intent makes initHandler and the FirstStart checks read the new
        // request rather than the one that created the screen.
        setIntent(intent);
        initHandler();
    }

    private void selfFocus() {
        Log.i(TAG,"selfFocus");
        findViewById(R.id.drawer_layout).requestFocus();
    }

    private void initHandler() {

        Intent intent = getIntent();
        String action = intent.getAction();
        // An intent without an action is treated as "none" and falls through to the default case,
        // which plays the last channel.
        if (action == null) {
            action = "none";
        }

        Log.i(TAG,"initHandler:" + action);

        switch (action) {
            case "ClickVideo":
                selfFocus();
                break;
            case "CATALOG":
                showEpg();
                break;
            case "CHANNEL": {
                action("pbLoading", 1);
                Uri data = intent.getData();
                if (data == null) {
                    finish();
                } else {
                    String lastPath = data.getLastPathSegment();
                    // The last path segment is parsed as a long and cast to int; a URI with no
                    // segment gives 0, which is passed through Channel.ChannelsLink.fix.
                    int id = (int) (lastPath == null ? 0 : Long.parseLong(lastPath));
                    playChannel(Channel.ChannelsLink.fix(id), 0, true);
                }
                break;
            }
            case "PLAYBACK_CHANNEL": {
                action("pbLoading", 1);
                checkStart = 0;

                Log.i(TAG, "FirstStart:" + intent.getBooleanExtra("FirstStart", false));
                // The channel id arrives as an int extra; the timestamp is in seconds.
                long channel_id = intent.getIntExtra("channel_id", 0);
                long timestamp = intent.getLongExtra("timestamp", 0);

                Channel channel = DataMain.instance().get(channel_id);

                if (channel != null) {
                    // The archive limit is archived_days plus one day before now. For example,
                    // archived_days 7 puts the limit 8 × 86,400 = 691,200 seconds back.
                    long archive_time = (System.currentTimeMillis() / 1000 - (channel.archived_days + 1) * 24 * 3600);
                    Log.i(TAG, "Auth.currentToken: archive_time:" + archive_time + " date" + TimeFunc.fullDate().format(archive_time * 1000));

                    // A non-zero timestamp older than the archive limit is reported as expired and
                    // replaced with the current time. A zero timestamp is left alone.
                    if (timestamp != 0 && timestamp < System.currentTimeMillis() / 1000 - (channel.archived_days + 1) * 24 * 3600) {
                        GlobalVar.GlobalVars().error(new ag.a24h.api.Message(new ag.a24h.api.Message.Error("Время архива истекло")), 4L);
                        timestamp = System.currentTimeMillis() / 1000;
                    }
                }

                Log.i(TAG, "Auth.currentToken: timestamp:" + timestamp + " date" + TimeFunc.fullDate().format(timestamp * 1000));
                // keep playback at least one minute behind live
                if (System.currentTimeMillis() - timestamp * 1000 < 60 * 1000) {
                    // Example: a timestamp 20 s before now is moved back to 60 s before now. A
                    // timestamp of 0 is far more than a minute old, so it stays 0.
                    timestamp = (System.currentTimeMillis() - 60 * 1000) / 1000;
                }
                Log.i(TAG, "Auth.currentToken: timestamp:" + timestamp + " date" + TimeFunc.fullDate().format(timestamp * 1000));
                Log.i(TAG, "channel_id:" + channel_id + " timestamp:" + timestamp + "date:" + TimeFunc.fullDate().format(timestamp * 1000));
                // The clock and guide are moved to the start position before playback begins.
                action("progress", timestamp);
                action("search_guide", timestamp);
                playChannel(channel_id, timestamp, true);
                break;
            }
            case "PLAYBACK": {
                checkStart = 0;
                action("pbLoading", 1);

                // The schedule is loaded from its string extra. Any load error only shows the
                // archive-expired message in slot 4, and nothing starts playing.
                Schedule.load(intent.getStringExtra("schedule"), new Schedule.LoaderOne() {
                    @Override
                    public void onError(int code, ag.a24h.api.Message error) {
                        Log.i(TAG, "code:" + code + " error:" + error);
                        GlobalVar.GlobalVars().error(new ag.a24h.api.Message(new ag.a24h.api.Message.Error("Время архива истекло")), 4L);
                    }

                    @Override
                    public void onLoad(Schedule schedule) {
                        // Keeping the schedule turns on the checkStart handling in playUrl. One
                        // second after playback starts, the result goes back to none.
                        startSchedule = schedule;
                        schedule.playBack();
                        new Handler().postDelayed(() -> setResult(ActivityResult.none.index()), 1000);
                    }
                });
                break;
            }
            default:

                // Without a profile, channel 1 is tried; with one, the channel saved under
                // "last_channel_" plus the profile id, defaulting to 1.
                int id = 1;
                if (Profiles.current != null) {
                    id = GlobalVar.GlobalVars().getPrefInt("last_channel_" + Profiles.current.id, 1);

                }
                Channel channel = DataMain.instance().get(id);

                if (channel == null) {
                    // If that channel is unknown, the first available channel is used. When there
                    // is none, nothing is played.
                    channel = DataMain.instance().getFirst();

                    if (channel == null) {
                        return;
                    }
                    id = (int) channel.getId();
                }
                playChannel(id,0, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");
        // Clears the active list adapter and registers this activity as the current one for the
        // global helpers.
        ApiViewAdapter.activeAdapter = null;
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        restoreView();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A new timer executor is created on every resume; onPause shuts it down, so ticks only
        // run while the screen is in the foreground.
        initActiveVal();
        long l = System.currentTimeMillis();
        idleStart = l;

        // Playback is restarted only if more than one second has passed since the last resume.
        // This skips the onResume that directly follows onCreate, since onCreate set timeResume.
        if (l - timeResume > 1000) {
            timeResume = l;
            Log.i(TAG, "onResume");
            resume(true);
        }

        findViewById(R.id.drawer_layout).requestFocus();
        // showControls also resets the idle clock, so the controls hide seven seconds after
        // returning to this screen.
        showControls();
        a24hApplication.initMiBox();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the 200 ms ticks; onResume starts a fresh executor through initActiveVal.
        timerSize.shutdown();
        a24hApplication.restoreMiBox();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ag.counters.Metrics.back("play", String.valueOf(init_count--));
        // Coming back from settings, the player type or stream type may have changed. createPlayer
        // swaps the fragment only if its class differs, and playback is restarted either way.
        if (requestCode==101) {
            createPlayer();
            action("restart", 0);
        }
        findViewById(R.id.drawer_layout).requestFocus();

        ActivityResult r = ActivityResult.getValue(resultCode);
        Log.i(TAG, "onActivityResult:" + r);

        // A child screen that returns exit_to_play closes this screen too.
        switch (r) {
            case exit_to_play:
                finish();
                break;
        }

    }

    private void resume(final boolean userState) {
        action("pbLoading",1);
        try {
            // Nothing is restarted when no channel has been played yet.
            if (Channel.current == null) {
                return;
            }
            Users.self(new Users.UserLoad() {
                @Override
                public void onLoad(Users user) {
                    Log.i(TAG, "Users.subscriptions");
                    // A resume that arrives during an idle pause closes the timeout dialog before
                    // restarting.
                    if (alertDialog != null && timeoutPause) {
                        Log.i(TAG, "onResume alertDialog");
                        alertDialog.dismiss();
                    }
                    // The restart event carries 1 for a user-started resume and 0 otherwise.
                    new Handler().postDelayed(() -> action("restart", userState ? 1 : 0), 1);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message error) {
                    Log.i(TAG, "Users.subscriptions -error");
                    // An authorization failure (401) sends the user to the application's start
                    // activity and closes this screen. Any other error retries every 500 ms until
                    // the user loads or a 401 arrives.
                    if (code == 401) {
                        Intent intent = new Intent(PlayActivity.this, a24hApplication.startActivity);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    new Handler().postDelayed(() -> resume(userState), 500);
                }
            });
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    long advTime =0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so updateTimer runs on the UI thread even though the executor posts from a
     * background thread.
     */
    private final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };

    private boolean bTimerWork = false;

    private void updateTimer() {
        // Guard against a tick starting while another is still running inside updateTimer.
        if (bTimerWork) return;
        if (advTime==0) {
            advTime = System.currentTimeMillis();
        }
        bTimerWork = true;

        networkErrorChecking();

        // Seven seconds without a key press, resume or showControls hides the controls.
        if (System.currentTimeMillis() - idleStart > 7000) {
            if (controlsVisible) {
                Log.i(TAG, "timer: hide" + (System.currentTimeMillis() - idleStart));
                hideControls();
            }
        }

        bTimerWork = false;
    }

    private boolean timeoutPauseMessage = false;
    private long saveHistory = 0;

    // Counts down during the last three minutes of idle time, then pauses playback and asks the user
    private void networkErrorChecking() {
        // TimeOut.current() is in hours; for example, 2 hours gives 2 × 3600 × 1000 = 7,200,000 ms
        // of allowed idle time.
        int timeout_pause = TimeOut.current() * 3600 * 1000;

        // Visible controls mean the user is active: the pause state is cleared and any countdown
        // message is hidden.
        if (controlsVisible) {
            timeoutPause = false;
            if (timeoutPauseMessage) {
                runOnUiThread(() -> GlobalVar.GlobalVars().hideError(4L));
            }
            return;
        }

        // A timeout of zero or less turns the idle pause off, as does a screen that has launched a
        // child activity.
        if (TimeOut.current() <= 0 || isFinish) {
            if (timeoutPauseMessage) {
                runOnUiThread(() -> GlobalVar.GlobalVars().hideError(4L));
            }
            return;
        }

        final int time_message = 3 * 60 * 1000;

        long pause_start = timeout_pause - time_message;

        long use_time = System.currentTimeMillis() - idleStart;

        // The countdown starts three minutes before the timeout. Example with 2 hours: pause_start
        // is 7,020,000 ms; at 7,100,000 ms idle the message shows 180 − 80 = 100 seconds left.
        if (use_time > pause_start ) {
            timeoutPauseMessage =true;
            int remaining = (int) (time_message / 1000 - (System.currentTimeMillis() - idleStart - pause_start) / 1000);
            // Once the remaining seconds reach zero, the countdown message is removed instead of
            // showing zero.
            if (remaining> 0) {
                GlobalVar.GlobalVars().info(
                        new ag.a24h.api.Message(
                                getResources().getString(R.string.settings_video_timeout_message_lost,
                                        GlobalVar.decline(remaining, "sec2"))
                        ), 4L);
            } else {
                GlobalVar.GlobalVars().hideError(4L);
            }
        }

        // Past the full timeout, a pause is sent on every tick, but the confirm dialog is opened
        // only once because timeoutPause stays true until a button is pressed.
        if ( (System.currentTimeMillis() - idleStart) > timeout_pause) {
            if (timeoutPauseMessage) {
                GlobalVar.GlobalVars().hideError(4L);
            }
            action("pause", 0);
            if (!timeoutPause) {
                timeoutPause = true;
                try {
                    DialogTools.confirm(getString(R.string.settings_video_timeout_title),
                            getString(R.string.settings_video_timeout_message),
                            getString(R.string.label_settings),
                            getString(R.string.settings_video_timeout_button), (dialog, which) -> {
                                timeoutPause = false;
                                idleStart = System.currentTimeMillis();
                                // BUTTON_NEGATIVE opens settings; any
                                // other button resumes. Both reset idleStart, so the countdown
                                // starts over.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    action("showSettings", 0);
                                } else {
                                    action("resume", 0);
                                }
                            });
                } catch (InflateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private ScheduledExecutorService timerSize;

    private void initActiveVal() {
        // Posts a message every 200 ms while the screen is resumed. updateTimer then runs on the
        // looper that monitorHandler was created on, not on the executor thread.
        timerSize = Executors.newScheduledThreadPool(1);
        // The first tick runs immediately, then one every 200 ms after the previous post.
        timerSize.scheduleWithFixedDelay(() -> {
            monitorHandler.sendMessage(monitorHandler.obtainMessage());
        },0,200, TimeUnit.MILLISECONDS);
    }

    private void saveHistory(long pos) {
        // The position in ms is cut to whole seconds on a 10-second step: 1,234,567 ms becomes 123
        // × 10 = 1230. A report is made only after moving at least 60 seconds forward; for
        // example, from 1230, position 1280 is skipped and 1290 is saved. Backward moves give a
        // negative difference and are skipped.
        pos = (pos/10_000)*10;
        if (pos - saveHistory < 60) {
            return;
        }
        try {
            saveHistory = pos;
            Schedule guide = DataMain.instance().getGuide();

            if (guide!=null) {
                Log.i(TAG,"Save history:" + pos + " pos:" + TimeFunc.fullDate().format(pos * 1000));
                // The guide item's channel object is looked up by id before it is handed to the
                // live-history notification.
                guide.channel = DataMain.instance().get(guide.channel_id);
                GlobalVar.GlobalVars().app().NotifyLive(guide, pos);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void reCreatePlayer() {
        // Clearing the holder forces createPlayer to build and install a new fragment even if the
        // player class is unchanged.
        nVideoHolder = null;
        Log.i(TAG, "reCreatePlayer");
        createPlayer();
    }

    private void createPlayer() {
        Log.i(TAG, "createPlayer()");

        // For the stream type with id 1 (logged as HLS), the player_type preference chooses the
        // EXO player when true and the Video player when false.
        if (Channel.Stream.streamType().getId() == 1) {
            Log.i(TAG, "createPlayer:HLS");
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type"))
            {
                Log.i(TAG, "createPlayer:VideoEXO");
                // When the current fragment already has the wanted class, the method returns
                // early: no fragment swap and no showFirstView event.
                if (nVideoHolder!=null && nVideoHolder instanceof VideoEXO) return;
                nVideoHolder = new VideoEXO();
            } else {
                Log.i(TAG, "createPlayer:Video");
                if (nVideoHolder!=null && nVideoHolder instanceof Video) return;
                nVideoHolder = new Video();
            }

        } else {
            Log.i(TAG, "createPlayer:UDP");
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type"))
            {
                // For the other stream type, with player_type true, devices below Android N get
                // the IJK player and newer ones the EXO player.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Log.i(TAG, "createPlayer:VideoIJK");
                    if (nVideoHolder!=null && nVideoHolder instanceof VideoIJK) return;
                    nVideoHolder = new VideoIJK();
                }
                else {
                    Log.i(TAG, "createPlayer:VideoEXO");
                    if (nVideoHolder!=null && nVideoHolder instanceof VideoEXO) return;
                    nVideoHolder = new VideoEXO();
                }

            } else {
                Log.i(TAG, "createPlayer:Video");
                if (nVideoHolder!=null && nVideoHolder instanceof Video) return;
                nVideoHolder = new Video();
            }
        }
        FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.videoHolder, nVideoHolder);
        // Committing with state loss lets the swap happen even after the activity state was saved,
        // for example when called from onActivityResult.
        ft.commitAllowingStateLoss();

        action("showFirstView", 0);

    }

    private void playChannel(final long channel_id, final long timestamp, boolean userStart){
        final Channel channel = DataMain.instance().get(channel_id);
        // A channel missing from the local data is fetched from the server and then played through
        // the Channel overload.
        if (channel == null) {
            Channel.one((int) channel_id,
                    new Channel.LoaderOne() {
                        @Override
                        public void onError(int code, ag.a24h.api.Message error) {
                            if (code == 502) {
                                // A 502 answer retries after one second; the retry passes 0 as the
                                // timestamp rather than the requested position.
                                new Handler().postDelayed(() -> playChannel(channel_id, 0,userStart), 1000);
                                return;
                            }
                            // Any other error shows an alert, and its button closes the screen.
                            WinTools.alert2("Ошибка","Канал не доступен",(dialog, which) -> {
                                finish();
                            });
                        }

                        @Override
                        public void onLoad(Channel channelL) {
                            playChannel(channelL, timestamp, userStart);
                        }
                    });
        } else {
            playChannel(channel, timestamp, userStart);
        }
    }

    private void playChannel(Channel channelL, long timestamp, boolean userStart){
        // The UI switches to the player only when playBack reports success, and the switch runs
        // 100 ms later.
        if (channelL.playBack(timestamp,false, true, userStart)) {
            ApiViewAdapter.activeAdapter = null;

            new Handler().postDelayed(() -> {
                action("hideCatalog", 0);
                action("showPlayer", 0);
                action("showPlayerControls", 0);
            },100);
        }

    }

    /**
     * Pairs one key code with the name of the event raised through action when that key is
     * pressed.
     */
    static class keyAction {
        private final int key;
        private final String action;
        keyAction(int key, String action) {
            this.key = key;
            this.action = action;
        }
        boolean isAction(int key) {
            return key == this.key;
        }
        String getAction() {
            return action;
        }
    }

    /**
     * dispatchKeyEvent scans this table in order and stops at the first matching key code; INFO,
     * TV and MENU all open the EPG.
     */
    private final keyAction []kayActions = {
            new keyAction(KeyEvent.KEYCODE_SEARCH,"search"),
            new keyAction(KeyEvent.KEYCODE_F12,"settings"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_STOP, "exit"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_NEXT, "nextGuide"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "prevGuide"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY, "resume"),
            new keyAction(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "togglePlay"),

            new keyAction(KeyEvent.KEYCODE_INFO, "showEPG"),
            new keyAction(KeyEvent.KEYCODE_TV, "showEPG"),
            new keyAction(KeyEvent.KEYCODE_MENU, "showEPG"),
            new keyAction(KeyEvent.KEYCODE_DPAD_UP, "showEPG_UP"),
            new keyAction(KeyEvent.KEYCODE_DPAD_DOWN, "scheduleDialog"),
    };


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event, down or up, restarts the idle clock, which delays both the controls
        // hiding and the idle pause.
        idleStart = System.currentTimeMillis();

        try {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return super.dispatchKeyEvent(event);
            }

            Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
            int keyCode = event.getKeyCode();

            // System keys skip all handling here and go straight to the default dispatch.
            if (a24hApplication.isSysKey(keyCode)) {
                return super.dispatchKeyEvent(event);
            }

            // When the using_play_button_forChannels resource is true, next, previous,
            // fast-forward and rewind skip the table and go on to the number entry and the focused
            // views.
            if (!getResources().getBoolean(R.bool.using_play_button_forChannels) ||
                    (keyCode != KeyEvent.KEYCODE_MEDIA_NEXT && keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS && keyCode != KeyEvent.KEYCODE_MEDIA_REWIND)) {

                for (keyAction a : kayActions) {
                    if (a.isAction(keyCode)) {
                        action(a.getAction(), 0);
                        return true;
                    }
                }
            }

            boolean consumed = false;

            if (channelNumber != null) {
                // The channel number view gets each key first; if it takes the key, the controls
                // are shown.
                consumed = channelNumber.dispatchKeyEvent(event);
                if (consumed) {
                    showControls();
                    return true;
                }
            }

            View focus = getCurrentFocus();

            // Starting at the focused view, each Common view up the parent chain is offered the
            // key until one consumes it or the root is reached.
            if (focus != null) {
                do {
                    if (focus instanceof Common) {
                        // skip views that sit inside a hidden parent
                        boolean disabled = false;
                        View v = focus;
                        // A Common view with any GONE ancestor is skipped, so hidden controls
                        // cannot react to keys.
                        while (v.getParent() instanceof View) {
                            v = (View) v.getParent();
                            if (v.getVisibility() == View.GONE) {
                                disabled = true;
                                break;
                            }
                        }
                        if (!disabled) {
                            consumed = focus.dispatchKeyEvent(event);
                            if (consumed) break;
                        }
                    }
                    if (!(focus.getParent() instanceof View)) {
                        break;
                    }
                    focus = (View) focus.getParent();
                } while (focus != null);
            }
            if (!consumed) {
                // An unhandled back key first hides the controls. With the controls already
                // hidden, a first-start launch opens the more dialog, and otherwise the screen
                // finishes. Any other unhandled key shows the controls.
                if (GlobalVar.isBack(event)) {
                    if (controlsVisible) {
                        hideControls();
                        consumed = true;
                    } else {
                        if (getIntent().getBooleanExtra("FirstStart", false)) {
                            action("seek_bar_long", 0);
                            consumed = true;
                        } else {
                            finish();
                            return super.dispatchKeyEvent(event);
                        }

                    }
                } else {
                    showControls();
                }
            }

            if (consumed || super.dispatchKeyEvent(event)) {
                return true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // isFinish is set before launching; exitActionDialog and networkErrorChecking check it. A
        // launch that fails is only logged.
        isFinish = true;
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
