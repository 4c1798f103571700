package ag.a24h.pages;

import ag.a24h.PlayActivity;
import ag.a24h.PreviewActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Packet;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DebtDialog;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.search.SearchActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Base of the start activities: after sign-in and profile choice, startApplication() loads the
 * catalogue and start() opens the screen the launch intent asks for (launcher channels,
 * recommendations, pushes, deep links), or the main activity. The screen opened is marked
 * FirstStart, so leaving it asks to exit the app.
 */
public class InitAppActivity extends EventsActivity {
    private static final String TAG = InitAppActivity.class.getSimpleName();

    /**
     * True until the app has opened its first screen; a24hApplication sets it again on start and
     * on exit.
     */
    public static boolean bFirstStart = true;
    protected TextView mVersion;
    protected View splash;
    // the main screen; the login flavours set it, and the later InitAppActivity screens (profiles) use it too
    protected static Class mainActivity = PlayActivity.class;
    private boolean bStartApplication = false;

    @Override
    public void call(String func, long param, JObject jdata) {
        super.call(func, param, jdata);
        if ("newUser".equals(func)) newUser();
    }

    /**
     * A guest has given a phone (launch with "enter_phone"): the user is loaded again, then the
     * app starts as asked by the launch intent.
     */
    private void newUser() {
        Users.self(new Users.UserLoad() {
            @Override
            public void onLoad(Users user) {
                startApplication();
            }

            @Override
            public void onError(int code, Message msg) {
                GlobalVar.GlobalVars().error(msg, 4);
            }
        });
    }

    /**
     * Loads the catalogue when it is not loaded yet, then start(). Runs once per activity.
     */
    public void startApplication() {
        if (bStartApplication) return;
        bStartApplication = true;
        Log.i(TAG, "startApplication");
        if (findViewById(R.id.splash) != null) findViewById(R.id.splash).setVisibility(View.VISIBLE);
        if (findViewById(R.id.loadInfo) != null) findViewById(R.id.loadInfo).setVisibility(View.VISIBLE);
        if (DataMain.instance().getLoadMetaData()) {
            start();
            return;
        }
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onInfo(String text) {
                if (findViewById(R.id.loadInfo) instanceof TextView)
                    ((TextView) findViewById(R.id.loadInfo)).setText(text);
            }

            @Override
            public void onLoad() {
                start();
            }

            @Override
            public void onError(int code, Message msg) {
                GlobalVar.GlobalVars().error(msg, 4);
            }
        });
    }

    /**
     * Opens the screen of the launch intent. The id is the last path segment of its data:
     * content://pkg/channel/{id}, schedule/{channel}/{unix s}, video/{id},
     * video/{id}/{episode}/{s}, program/{id}, packet/{id}, promo_key/{id}.
     */
    protected void start() {
        Intent intent = getIntent();
        String action = intent.getAction() == null ? "" : intent.getAction();
        Uri data = intent.getData();
        List<String> path = data == null ? null : data.getPathSegments();
        long id = number(data == null ? null : data.getLastPathSegment());
        Log.i(TAG, "start:" + action + " data:" + data);
        Intent next;
        switch (action) {
            case "CHANNEL":
                next = play("CHANNEL");
                next.setData(data);
                break;
            case "CATALOG":
                next = play("CATALOG");
                break;
            case "SCHEDULE":
                next = play("PLAYBACK_CHANNEL");
                next.putExtra("channel_id", (int) number(segment(path, 1)));
                next.putExtra("timestamp", number(segment(path, 2)));
                break;
            case "VIDEO":
                video(id, 0, false);
                return;
            case "VIDEOPLAY":
                video(number(segment(path, 1)), number(segment(path, 2)), true);
                return;
            case "PREVIEW":
                next = new Intent(this, PreviewActivity.class);
                next.setAction(action);
                next.setData(data);
                break;
            case "SEARCH":
                next = new Intent(this, SearchActivity.class);
                break;
            case "SETTINGS":
                next = settings(0);
                break;
            case "GIFT":
                // payment page for the price the launch brings
                next = settings(3);
                next.putExtra("price", intent.getFloatExtra("price", 0));
                break;
            case "PACKET":
                packet(id);
                return;
            case "PROMO_KEY":
                next = main();
                // the key is activated over the main screen, whose dialogs show the result
                new Handler().postDelayed(() -> new Destination((int) id, "promo_key", 0).start(null), 1000);
                break;
            default:
                // NOTIFICATION (the push waits in the application), PROFILE_TYPE and a plain start
                next = main();
                break;
        }
        open(next);
    }

    private Intent main() {
        return new Intent(this, mainActivity);
    }

    private Intent play(String action) {
        Intent intent = new Intent(this, PlayActivity.class);
        intent.setAction(action);
        return intent;
    }

    private Intent settings(int page) {
        Intent intent = new Intent(this, Settings2Activity.class);
        intent.putExtra("page", page);
        return intent;
    }

    private void packet(long id) {
        Packet.packetsOne(id, new Packet.LoaderOne() {
            @Override
            public void onLoad(Packet packet) {
                Intent next = settings(202);
                next.putExtra("obj", packet);
                open(next);
            }

            @Override
            public void onError(int code, Message msg) {
                open(main());
            }
        });
    }

    /**
     * The video card (Single/MultiActivity) or, with play, the player at the episode. Both are
     * "exec" screens: Back there leaves the app.
     */
    private void video(long id, long episode, boolean play) {
        Video.one(id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                Intent next;
                if (play) {
                    next = new Intent(InitAppActivity.this, ag.a24h.v4.vod.VodActivity.class);
                    next.putExtra("episode_id", episode);
                } else {
                    next = new Intent(InitAppActivity.this, video.episodes != null && video.episodes.length > 1 ? MultiActivity.class : SingleActivity.class);
                    next.putExtra("episode_id", 0L);
                }
                next.putExtra("video", video);
                next.putExtra("exec", true);
                openVideo(video, next);
            }

            @Override
            public void onError(int code, Message msg) {
                GlobalVar.GlobalVars().error(msg, 4);
                open(main());
            }
        });
    }

    // 18+ asks for the parental code unless AgeTime still grants access; cancel opens the main screen
    private void openVideo(Video video, Intent next) {
        if (video.age < 18 || !AgeTime.notAccess()) {
            open(next);
            return;
        }
        NumbersDialog.run(this, getString(R.string.parent_control), new NumbersDialog.Result() {
            @Override
            public boolean onSubmit(String code) {
                boolean ok = Users.user != null && code.equals(Users.user.parental_code);
                if (ok)
                    AgeTime.setAccessTime();
                else
                    GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                return ok;
            }

            @Override
            public void onHide() {
                open(next);
            }
        });
        if (DialogTools.getAlertDialog() != null)
            DialogTools.getAlertDialog().setOnCancelListener(dialog -> open(main()));
    }

    private void open(Intent next) {
        next.putExtra("FirstStart", true);
        bFirstStart = false;
        startActivityForResult(next, 1);
        new Handler().postDelayed(() -> checkPayment(null), 1000);
        finish();
    }

    /**
     * Debt reminder: shows the DebtDialog over activity (null: the current one) when Users.debt()
     * finds a sum or an end date due. Nothing is shown over a start activity.
     */
    public static void checkPayment(EventsActivity activity) {
        if (activity == null) activity = WinTools.getActivity();
        if (activity == null || activity instanceof InitAppActivity || activity.isFinishing() || activity.isDestroyed())
            return;
        Users.Debt debt = Users.debt();
        if (debt == null) return;
        DebtDialog dialog = new DebtDialog(activity);
        dialog.setDebt(debt);
        dialog.show();
        DialogTools.setAlertDialog(dialog);
    }

    private static String segment(List<String> path, int index) {
        return path != null && path.size() > index ? path.get(index) : null;
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
