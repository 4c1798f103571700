package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.Users;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.MoreVideoDialog;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

/**
 * VOD player screen. Extras: "video" (Video) and "episode_id" (long, 0 plays the video itself).
 * It hosts a VodPlayer fragment (ExoPlayer when use_vod_exo is set) under the title, progress,
 * seek bar and preview fragments, and starts playback by broadcasting "vodVideo".
 */
public class VodActivity extends EventsActivity {
    private static final String TAG = VodActivity.class.getSimpleName();

    private Video video;
    private long episodeId = 0;
    private VodPlayerBase player;
    private View playControls;
    private TextView videoInfo;
    private MoreVideoDialog moreVideoDialog;
    private boolean controlsVisible = true;
    private long idleStart = 0;
    private final Handler idleHandler = new Handler();

    // Controls hide after 7 s without a key while the video plays.
    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            if (controlsVisible && player != null && player.isPlaying()
                    && System.currentTimeMillis() - idleStart > 7000)
                hideControls();
            idleHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v4_vod_player);
        playControls = findViewById(R.id.playControls);
        videoInfo = findViewById(R.id.videoInfo);

        video = (Video) getIntent().getSerializableExtra("video");
        episodeId = getIntent().getLongExtra("episode_id", 0L);
        if (video == null) {
            finish();
            return;
        }
        Metrics.page("video_player", video.id);

        player = getResources().getBoolean(R.bool.use_vod_exo) ? new VodPlayerEXOFragment() : new VodPlayerFragment();
        // Committed now, so the player is attached and registered before "vodVideo" is sent.
        getSupportFragmentManager().beginTransaction().replace(R.id.videoHolder, player).commitNow();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (video == null) return;
        restoreView();
        action("vodVideo", episodeId, video);
        showControls();
        idleHandler.postDelayed(idleCheck, 1000);
    }

    @Override
    public void onDestroy() {
        idleHandler.removeCallbacks(idleCheck);
        super.onDestroy();
    }

    @Override
    public void call(String key, long param, JObject data) {
        super.call(key, param, data);
        switch (key) {
            case "vodVideo":
                episodeId = param;
                break;
            case "updateStream":
                // Keeps the stored position of the episode, so a later return to it offers to
                // continue from there.
                if (data instanceof Video.Episode.Stream && ((Video.Episode.Stream) data).history != null) {
                    Video.Episode episode = video.get(param);
                    if (episode != null) episode.history = ((Video.Episode.Stream) data).history;
                }
                break;
            case "finish":
                // The end of an episode plays the next one; the end of the last one or of a film
                // closes the player.
                if (!playEpisode(1)) finish();
                break;
            case "next":
                playEpisode(1);
                break;
            case "prev":
                playEpisode(-1);
                break;
            case "needSelectList":
                showEpisodes();
                break;
            case "hide_mode_video":
                showControls();
                break;
            case "hideSeek":
                hideControls();
                break;
            case "show_video_info":
                showVideoInfo(data instanceof Name ? ((Name) data).name : "");
                break;
            case "showSettings":
                showSettings();
                break;
        }
    }

    /**
     * Episodes in season order, then in the order the video lists them.
     */
    private List<Video.Episode> episodes() {
        List<Video.Episode> list = new ArrayList<>();
        if (video.episodes == null) return list;
        for (Video.Season season : video.seasons())
            for (Video.Episode episode : season.episodes())
                list.add(episode);
        return list;
    }

    /**
     * Plays the episode step places from the current one. Returns false when there is none.
     */
    private boolean playEpisode(int step) {
        if (episodeId == 0) return false;
        List<Video.Episode> list = episodes();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() != episodeId) continue;
            int next = i + step;
            if (next < 0 || next >= list.size()) return false;
            long id = list.get(next).getId();
            Log.i(TAG, "playEpisode:" + id);
            Metrics.event("play_episode", id);
            action("vodVideo", id, video);
            return true;
        }
        return false;
    }

    private void showEpisodes() {
        if (episodeId == 0 || video.episodes == null) return;
        // One dialog for the whole screen: its episode list fragment is inflated only once.
        if (moreVideoDialog == null) {
            moreVideoDialog = new MoreVideoDialog(this);
            moreVideoDialog.setOnDismissListener(dialog -> {
                restoreView();
                action("showPlayerControls", 0);
            });
        }
        moreVideoDialog.show();
        Video.Episode episode = video.get(episodeId);
        if (episode != null) moreVideoDialog.select(episode);
    }

    private void showVideoInfo(String text) {
        if (videoInfo == null) return;
        if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info")) {
            videoInfo.setText(text);
            videoInfo.setVisibility(View.VISIBLE);
        } else if (videoInfo.getVisibility() != View.GONE) {
            videoInfo.setVisibility(View.GONE);
        }
    }

    private void showControls() {
        idleStart = System.currentTimeMillis();
        playControls.setVisibility(View.VISIBLE);
        controlsVisible = true;
        action("showSeekLine", 0);
        action("showPlayerControls", 0);
    }

    private void hideControls() {
        boolean wasVisible = controlsVisible;
        controlsVisible = false;
        playControls.setVisibility(View.GONE);
        // The seek bar ignores keys after "hideSeek" until "showSeekLine".
        if (wasVisible) action("hideSeek", 0);
        findViewById(R.id.vodRoot).requestFocus();
    }

    private void showSettings() {
        // Playback is paused before settings or the parental code prompt appear.
        action("pause", 0);
        if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls")
                && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {
            NumbersDialog.run(this, getString(R.string.password_enter_title_dialog), new NumbersDialog.Result() {
                @Override
                public boolean onSubmit(String text) {
                    boolean result = text.equals(Users.user.parental_code);
                    if (!result) {
                        GlobalVar.GlobalVars().error(new ag.a24h.api.Message(getString(R.string.settings_password_error)), 4L);
                        Toasty.error(getBaseContext(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    return result;
                }

                @Override
                public void onHide() {
                    startActivityForResult(new Intent(getBaseContext(), Settings2Activity.class), 101);
                }
            });
        } else {
            startActivityForResult(new Intent(this, Settings2Activity.class), 101);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && !a24hApplication.isSysKey(event.getKeyCode())) {
            idleStart = System.currentTimeMillis();
            // Media keys go to the player whatever has the focus.
            if (player != null && player.dispatchKeyEvent(event)) return true;
            if (!controlsVisible) {
                // Back with hidden controls closes the player; any other key brings them back.
                if (GlobalVar.isBack(event)) {
                    finish();
                    return true;
                }
                showControls();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
