/*
 * Base for the video-on-demand player fragment: subclasses supply the actual player through the
 * abstract playback methods, and this class drives them from app events, media keys and a 200 ms
 * polling loop. A "vodVideo" event picks the title or episode, may offer a continue dialog built
 * from its saved history, and then asks the server for a stream whose onLoad starts playback. Each
 * poll tick runs updateTimer, which publishes play state, duration and progress, enforces a
 * pending resume position, and reports the watch position back to the server. Streams of type
 * "full" are seeked in place; others are re-requested from the target second and offset by the
 * start playback value.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.History;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.PlayState;
import ag.a24h.dialog.ContinueDialog;
import ag.a24h.dialog.DialogTools;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class VodPlayerBase extends Base24hFragment implements Common, Video.Episode.Stream.LoaderOne {
    protected final static String TAG = VodPlayerBase.class.getSimpleName();

    /**
     * Static, so the last loaded stream is shared by every player instance and outlives this
     * fragment; a new title clears it.
     */
    public static Video.Episode.Stream stream = null;

    /**
     * Null when the whole video is played rather than a numbered episode; seek and the history
     * updates branch on this.
     */
    private Video.Episode mEpisode;
    private Video mVideoPlay;

    /**
     * Resume position in milliseconds that onLoad seeks to right after starting a freshly loaded
     * stream; 0 means start from the beginning.
     */
    private long nStartPlay = 0;
    long duration;

    /**
     * Created in init and shut down in onDetach, so init must run before the fragment is detached.
     */
    private ScheduledExecutorService myScheduledExecutorService;

    ProgressBar pbLoading;

    /**
     * The executor thread only posts messages here; updateTimer itself runs on the looper this
     * handler was bound to when the fragment was built.
     */
    private final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer(false);
        }
    };

    /**
     * Millisecond offset of a re-requested stream: its own position 0 corresponds to this point in
     * the title, so it is added to the player position to get the real one.
     */
    private long _startPlayback = 0;

    long getStartPlayback() {
        return _startPlayback;
    }

    void setStartPlayback(long position) {
        if(position != 0)
            Log.i(TAG, "position:" + position);
        _startPlayback = position;
    }

    /**
     * positionPlayback is the last position sent as "vodProgress"; nPatchTime is the last reported
     * position in seconds, rounded down to a multiple of 10.
     */
    private long positionPlayback = 0, nPatchTime = 0;
    /**
     * Target in milliseconds that updateTimer keeps seeking to until playback has passed it by
     * more than 5 s; 0 means none.
     */
    long autoStartPosition = 0;

    @Override
    protected void init() {
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);

        // Poll playback state on the main thread every 200 ms
        myScheduledExecutorService.scheduleWithFixedDelay(() -> monitorHandler.sendMessage(monitorHandler.obtainMessage())
                , 0, 200, TimeUnit.MILLISECONDS);

    }
    abstract protected void seekTo(long sec);
    abstract protected void play(String url);
    abstract protected void VideoStop();
    abstract protected void VideoPause();
    abstract protected void VideoStart();
    abstract protected void forward();
    abstract protected void rewind();
    abstract protected boolean isPlaying();
    abstract protected void playUrl(String url);
    abstract protected long getCurrentPosition();
    abstract protected long getDuration();

    /**
     * Called every poll tick with force false, and with force true right after a re-requested
     * stream starts, so values are published even before the player reports playing.
     */
    void updateTimer(boolean force) {
        playState();

        // While a resume target is pending and not yet reached, each tick only seeks and skips all
        // reporting; e.g. target 120000 with the player at 0 seeks again every 200 ms.
        if(autoStartPosition > getCurrentPosition()) {
            seekTo(autoStartPosition);
            return;
        }

        // Cleared once the player is over 5 s past it, e.g. 125001 against 120000, so later user
        // seeks backwards are not pulled forward again.
        if(getCurrentPosition() - 5000 > autoStartPosition) {
            autoStartPosition = 0;
        }

        if (!(isPlaying() || force)) return;

        // A negative player duration is stored as 0 and not announced, so it is re-read on every
        // later tick until a real value arrives.
        if(duration == 0 || duration != getDuration()) {
            duration = getDuration();
            if(duration < 0) duration = 0;
            else {
                Log.i(TAG, "updateTimer duration:" + duration);
                action("duration", duration);
            }
        }

        long position = getCurrentPosition() + getStartPlayback();

        // Report the watch position to the server once it drifts more than 30 s from the last report
        if (Math.abs(position - nPatchTime * 1000) > 30000) {
            // Integer division truncates before rounding, so 47000 ms gives 4 * 10 = 40 seconds;
            // this first value ignores the start playback offset.
            nPatchTime = Math.round(getCurrentPosition() / 10000) * 10;
            if(stream != null)
                 stream.patchStat(nPatchTime, new Video.Episode.Stream.LoaderOne() {
                     @Override
                     public void onLoad(Video.Episode.Stream obj)                     {
                         if(obj != null && obj.history != null)
                         Log.i(TAG, "obj.history:" + obj.history.seconds);
                     }
                     @Override
                     public void onError(int Code, ag.a24h.api.Message obj)                     {
                        Log.i(TAG, "vod history error:" + Code);
                     }
            });

            // Recomputed with the offset included, and this is the value the next drift check
            // compares against; e.g. offset 600000 plus player 47000 gives 640.
            nPatchTime = Math.round(position / 10000) * 10;

            if(stream != null)
                stream.patch(nPatchTime, new Video.Episode.Stream.LoaderOne() {
                    @Override
                    public void onLoad(Video.Episode.Stream obj)                    {
                        if (obj.history == null)
                            obj.history = new History();
                        obj.history.seconds = (int) nPatchTime;
                        if (mEpisode != null)
                            action("updateStream", mEpisode.getId(), obj);
                        if(obj != null && obj.history != null)
                            Log.i(TAG, "obj.history:" + obj.history.seconds);
                    }

                    @Override
                    public void onError(int Code, ag.a24h.api.Message obj) {
                        Log.i(TAG, "vod history error:" + Code);
                    }

                });
        }

        // Progress is sent only when the position changed, so a paused player does not repeat the
        // same value every tick.
        if (position != positionPlayback) {
            action("vodProgress", position);
            positionPlayback = position;
        }
    }

    private void playState() {
        if (isPlaying())
            action("playState", PlayState.PLAYING.getText());
        else
            action("playState", PlayState.PAUSED.getText());
    }

    /**
     * Success callback for every stream request made with this as listener; storing the stream
     * here is what later makes seek choose between in-place and reload.
     */
    @Override
    public void onLoad(Video.Episode.Stream obj) {
        stream = obj;

        // Resetting to 0 makes the next tick report as soon as the position exceeds 30 s.
        nPatchTime = 0;

        if(obj.hls != null) {
            play(obj.hls);
            if(nStartPlay != 0)
                seek(nStartPlay);
        }
        Log.i(TAG, "load new duration:" + duration);
    }

    /**
     * Takes a position in milliseconds within the whole title.
     */
    void seek(final long position) {
        if(stream != null && stream.type != null && stream.type.equals("full")) {
            // Sent 10 ms later, after the in-place seek below has been issued.
            new Handler().postDelayed(() -> action("seekData", 0L), 10);
            Log.i(TAG, "position:" + position + " duration" + stream.to + " dr:" + getDuration());
               seekTo(position);
        } else {
            // Other stream types are reloaded from the requested position
            setStartPlayback(position);
            VideoPause();

            // Truncated to whole seconds, e.g. 65500 ms requests second 65.
            final long nPositionSec = Math.round(position / 1000);
            if(mEpisode == null) {
                if(mVideoPlay != null)
                    mVideoPlay.stream(nPositionSec, new Video.Episode.Stream.LoaderOne() {
                        @Override
                        public void onLoad(Video.Episode.Stream obj) {
                            stream = obj;
                            playUrl(obj.hls);
                            // Forces one update at once so progress and duration reflect the new
                            // stream without waiting for playback to report.
                            updateTimer(true);
                            action("seekData", 0L);
                            if (obj.history == null)
                                obj.history = new History();
                            obj.history.seconds = (int) nPositionSec;
                            if(mEpisode != null)
                                 action("updateStream", mEpisode.getId(), obj);
                        }
                        @Override
                        public void onError(int Code, ag.a24h.api.Message obj)        {
                            GlobalVar.GlobalVars().error(obj, 3);
                        }
                    });
            } else {
                mEpisode.one(mVideoPlay, nPositionSec, true, new Video.Episode.Stream.LoaderOne() {
                    @Override
                    public void onLoad(Video.Episode.Stream obj) {
                        stream = obj;
                        playUrl(obj.hls);
                        updateTimer(true);
                        action("seekData", 0L);
                        if (obj.history == null)
                            obj.history = new History();
                        obj.history.seconds = (int) nPositionSec;
                        if(mEpisode != null)
                            action("updateStream", mEpisode.getId(), obj);
                    }

                    @Override
                    public void onError(int Code, ag.a24h.api.Message obj) {
                        GlobalVar.GlobalVars().error(obj, 3);
                    }
                });
            }
        }
    }


    @Override
    protected void onEvent(String event, long cookie, Intent data) {
        super.onEvent(event, cookie, data);
        switch (event) {
            case "vodVideo":
                Video tmp;
                nStartPlay = 0;
                // The stream of an earlier title must not pick this title's resume path.
                stream = null;
                tmp = (Video) data.getSerializableExtra("obj");
                mVideoPlay = tmp;
                if (tmp == null)
                    return;

                History history;
                // A cookie of 0 selects the whole video; any other value selects an episode and
                // its own history and duration, both in seconds.
                mEpisode = tmp.get(cookie);

                long duration = tmp.duration;
                if (cookie != 0) {
                    history = mEpisode.history;
                    duration = mEpisode.duration;
                } else
                    history = tmp.history;

                // Offer to continue when the saved position is away from both ends
                if (history != null && history.seconds > 60 && history.seconds < (duration - 60)) {
                    final AtomicBoolean select = new AtomicBoolean(false);

                    // The selection callback treats id 0 as starting over, so a history entry with
                    // id 0 is moved to -1.
                    if(history.id == 0) history.id = -1;

                    Metrics.page("play_vod_continue", tmp.id);

                    ContinueDialog dlg = new ContinueDialog(WinTools.getActivity());
                    dlg.setOnDismissListener(dialog -> {
                                // Closing the dialog without picking an option leaves the player
                                // by finishing the activity.
                                if (!select.get())
                                    WinTools.getActivity().finish();

                                if (getActivity() instanceof EventsActivity)
                                    ((EventsActivity) getActivity()).restoreView();

                                Metrics.back("video_player", "0");
                            }
                    );
                    dlg.setOnCancelListener(dialog -> Metrics.event("cancel", mVideoPlay.id));

                    final History hs = history;

                    dlg.show(tmp, new History[]{history}, obj -> {
                            select.set(true);
                            if(obj.getId() == 0) {
                                Metrics.event("playback_start", mVideoPlay.id);
                                if(cookie != 0) {
                                    mEpisode.one(mVideoPlay, 0, true, this);
                                } else
                                    mVideoPlay.stream(0L, this);
                            } else {
                                Metrics.event("playback_continue", mVideoPlay.id);

                                if(cookie != 0) {
                                    // Episode durations are in seconds, so they are scaled to
                                    // milliseconds before being announced.
                                    this.duration = mEpisode.duration * 1000;
                                    nStartPlay = hs.seconds * 1000;

                                    Log.i(TAG, "playback_continue duration:" + this.duration);

                                    action("duration", this.duration);

                                    // For a "full" stream, loading starts at 0 and the resume
                                    // target is set as autoStartPosition 100 ms later, so
                                    // updateTimer keeps seeking until the player reaches it.
                                    if(stream != null && stream.type != null && stream.type.equals("full")) {
                                            setStartPlayback(0);
                                            nStartPlay = 0;

                                            mEpisode.one(mVideoPlay, 0, true, this);
                                            new Handler().postDelayed(() -> seek(autoStartPosition = hs.seconds * 1000), 100);
                                        }
                                        else
                                            seek(hs.seconds * 1000);


                                } else {
                                    // For the whole video, the stream loads from 0 and onLoad
                                    // seeks to nStartPlay once playback has started.
                                    this.duration = mVideoPlay.duration * 1000;
                                    nStartPlay = hs.seconds * 1000;
                                    mVideoPlay.stream(0L, this);
                                }
                            }
                    });
                } else {
                    if(cookie != 0)
                        mEpisode.one(tmp, 0, true, this);
                    else tmp.stream(0L, this);
                }
            break;
            case "stop":
                VideoStop();
                break;
            case "restart":
                // Seeks back to the last reported progress before starting again.
                if (positionPlayback > 0)
                    seek(positionPlayback);
                VideoStart();
                break;
            case "pause":
                VideoPause();
                break;
            case "resume":
                VideoStart();
                break;
            case "togglePlay":
                if (isPlaying())
                    VideoPause();
                else
                    VideoStart();
                break;
            case "rewind":
                rewind();
                break;
            case "forward":
                forward();
                break;
            case "seek":
                // The millisecond position is narrowed to int before seeking.
                seek((int) cookie);
                break;
            case "pbLoading":
                Log.i(TAG, "pbLoading:" + cookie);
                // Only a cookie of exactly 1 shows the spinner; any other value hides it.
                pbLoading.setVisibility(cookie == 1 ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }

    }

    @Override
    public boolean focus() {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        myScheduledExecutorService.shutdown();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Media keys are consumed on both down and up, but only the down press raises an action,
        // so one press acts once.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action(isPlaying() ? "pause" : "resume", 0L);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("next", 0L);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("prev", 0L);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("forward", 0L);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    action("rewind", 0L);
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // The stop key ends the whole process rather than only the player.
                System.exit(0);
        }
        return false;
    }


    @Override
    public void onError(int Code, ag.a24h.api.Message obj) {
        // A failed request without a message gets a generic empty-content text, so the alert
        // always has something to show.
        if(obj == null)
            obj = new ag.a24h.api.Message(new ag.a24h.api.Message.Error(WinTools.getString(R.string.empty_content)));

        // Confirming the error finishes the hosting activity, when one is still attached.
        DialogTools.alert(WinTools.getString(R.string.title_error)
                , obj.error.message, (dialog, which) -> {
                    if(getActivity() != null)
                    getActivity().finish();
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback is fully stopped when the fragment leaves the screen, and only paused in
        // onPause below.
        VideoStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        VideoPause();
    }
}
