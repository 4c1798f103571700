/*
 * Plays a channel stream in an Android VideoView and reports its state to the rest of the app
 * through action events. onCreateView inflates the layout, wires the listeners and starts a
 * one-thread scheduler that posts to the shared monitorHandler every 200 ms, which in turn runs
 * updateTimer on the static self. play stops any current stream, lays the view out for the chosen
 * display format, sets the URI, starts it and records startPlayback as the wall-clock base for
 * later positions. Errors are throttled and trigger a delayed new playBack request through the
 * channel, and the lifecycle callbacks stop playback and the scheduler.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Video extends VideoBase implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final String TAG = Video.class.getSimpleName();

    private VideoView mVideo;
    private long tmLastError = 0;    /* время последней ошибки */
    /**
     * Last play state sent by playState, so that events go out only when it changes.
     */
    private boolean isPlaying = false;
    /**
     * Created in initVideo and shut down in onDestroyView.
     */
    private ScheduledExecutorService monitorExecutor;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_video, container, false );
        mVideo = mMainView.findViewById(R.id.Video);
        if (mVideo != null) {
            initVideo();
            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);
            // This runs after initVideo, so the focus listener set here replaces the one installed
            // there, and gaining focus only hides the controls.
            mVideo.setOnPreparedListener(this);
            mVideo.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    new Handler().postDelayed( () -> action("hideControls", 0), 10);
                }
            });
        }
        // Lets the static monitorHandler reach this instance, and the most recently created view
        // wins.
        self = this;
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (monitorExecutor != null) {
            // shutdownNow stops the 200 ms ticks, so updateTimer is no longer fed for a destroyed
            // view.
            monitorExecutor.shutdownNow();
            monitorExecutor = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mVideo != null) {
            mVideo.stopPlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideo != null)
            mVideo.stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Any error within 5000 ms of the previous one is swallowed. Returning true marks it
        // handled, so MediaPlayer does not go on to call an OnCompletionListener.
        if (System.currentTimeMillis() - tmLastError < 5000)
            return true;

        tmLastError = System.currentTimeMillis();

        // Shows the error in slot 3, which play clears again with hideError(3).
        GlobalVar.GlobalVars().error(new Message( new Message.Error(getString(R.string.error_playback_video_stream))), 3);

        // Ждать пять секунд
        Handler mHideHandler = new Handler();
        mHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Live playback is requested again from position 0. Archive playback skips ten
                // minutes past the last known position.
                if (Channel.bPlaybackLive) {
                    mChannel.playBack(0, false, true, false);
                } else {
                    long next_position = positionPlayback + 10 * 60 * 1000;
                    // Dividing by 10000 and multiplying by 10 turns ms into seconds rounded down
                    // to a multiple of 10. For example, positionPlayback 1,000,000 ms gives next
                    // 1,600,000, then 160, then 1600 s.
                    mChannel.playBack(next_position / 10000 * 10, Channel.bPlaybackGuideLive,true,false);
                    action("progress", next_position);
                }
                mHideHandler.removeCallbacks(this);
            }
        }, 5000);

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "what:" + what + " extra:" + extra);
        Log.i(TAG, String.format("VideoSizeChanged w:%d h:%d", mp.getVideoWidth(), mp.getVideoHeight() ));
        // The size listener is registered again on every info callback, because VideoView exposes
        // no MediaPlayer before this point.
        mp.setOnVideoSizeChangedListener(this);
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Every case returns false, so default info handling still takes place.
                action("playState", PlayState.BUFFERING.getText());
                return false;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // Buffering end or the first rendered frame clears the loading flag that play sets
                // to 1.
                action("pbLoading", 0);
                return false;
            default:
                return false;
        }
    }

    private void initVideo() {
        if (mVideo == null) return;
        try {
            mVideo.setOnInfoListener(this);
        } catch (NoSuchMethodError err) {
            err.printStackTrace();
        }
        monitorExecutor = Executors.newScheduledThreadPool(1);
        // The pool thread only posts a message, so updateTimer runs on the handler's looper thread
        // rather than on the pool thread. The initial delay is 0 and the fixed delay between runs
        // is 200 ms.
        monitorExecutor.scheduleWithFixedDelay(() -> {
            monitorHandler.sendMessage(monitorHandler.obtainMessage());
        }, 0, 200, TimeUnit.MILLISECONDS);

        mVideo.setOnClickListener(view -> {
            Log.i(TAG, "ClickVideo");
            action("ClickVideo", -1);
        });

        mVideo.setOnErrorListener(this);

        mVideo.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                action("FocusVideo", -1);
            }
        });

        // Не перехватываем события
        mVideo.setClickable(false);
        mVideo.setFocusable(false);

    }

    @Override
    public void playState() {
        // Called on every monitor tick, and it returns early unless the player's state differs
        // from the cached one.
        if (isPlaying == mVideo.isPlaying()) return;

        if (mVideo.isPlaying()) {
            action("pbLoading", 0);
            action("playState", PlayState.PLAYING.getText());
        } else {
            action("playState", PlayState.PAUSED.getText());
        }
        isPlaying = mVideo.isPlaying();
    }

    private void playerProperty() {
        // The chosen display format id selects one of four layouts. Any other id keeps only the
        // rule removal below.
        int player_type = (int) DisplayFormat.displayType().id;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();

        // Alignment rules from an earlier format 3 are cleared first so that they do not persist
        // into another format.
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        Log.i(TAG, "Aspect ration:" + mChannel.ar);
        Log.i(TAG, "player_type :" + player_type);

        switch (player_type) {
            /* Сохранение пропорций */
            case 1:
                // A null aspect ratio counts as widescreen. 4:3 gets width 960 with 160 on each
                // side, and 160 + 960 + 160 = 1280.
                if (mChannel.ar != null && !mChannel.ar.equals("4:3")) {
                    params.width = GlobalVar.scaleVal(1280);
                    params.setMargins(0, 0, 0, 0);
                } else {
                    params.width = GlobalVar.scaleVal(960);
                    // Обрезать
                    params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                }
                break;
            /* Широкоформатный без масштабирования */
            case 2:
                if (mChannel.ar != null && mChannel.ar.equals("4:3")) {
                    // 4:3 is scaled to 1440x1080, and the negative margins (80 per side, 180 top
                    // and bottom) leave a 1280x720 visible area, cropping the edges. This is the
                    // only case that sets the height.
                    params.width = GlobalVar.scaleVal(1440);
                    params.height = GlobalVar.scaleVal(1080);
                    // обрезать
                    params.setMargins(-GlobalVar.scaleVal(80), -GlobalVar.scaleVal(180), -GlobalVar.scaleVal(80), -GlobalVar.scaleVal(180));
                } else {
                    params.width = GlobalVar.scaleVal(1280);
                    params.height = GlobalVar.scaleVal(720);
                    params.setMargins(0, 0, 0, 0);
                }
                mVideo.setLayoutParams(params);
                break;
            /* Обрезать края SMART */
            case 3:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Negative padding of 160 on each side lets the picture extend past the view's
                // left and right edges.
                mVideo.setPadding(-GlobalVar.scaleVal(160), 0, -GlobalVar.scaleVal(160), 0);
                break;
            /* Обрезать края */
            case 4:
                params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                break;
        }
        mVideo.setLayoutParams(params);
    }

    @Override
    public void play(Channel.Stream mStream, long start_time, Channel mChannel) {
        super.play(mStream, start_time, mChannel);

        // Clears the error that onError shows in slot 3 and turns on the loading flag until onInfo
        // reports rendering.
        GlobalVar.GlobalVars().hideError(3);
        action("StartTime", start_time);
        action("pbLoading", 1);

        // Resets the history-save point, so updateTimer's one-minute check counts from the start
        // of this stream.
        nPatchTime = 0;
        this.mStream = mStream;
        this.mChannel = mChannel;

        playerProperty();
        Uri video = Uri.parse(mStream.url);

        action("loadTime", System.currentTimeMillis());

        // Stops the previous stream before the new URI is set.
        mVideo.stopPlayback();
        try {
            Log.i(TAG, "play:" + video );
            mVideo.setVideoURI(video);
        } catch (UnsatisfiedLinkError | IllegalStateException e) {
            // On failure, the alert appears only when the player_type preference is true. The
            // early return leaves startPlayback and positionPlayback unchanged.
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type"))
                WinTools.alert(getString(R.string.title_error),
                        getString(R.string.error_init_play),
                        (dialog, which) -> action("showSettings", 0));
            return;
        }
        mVideo.start();
        GlobalVar.GlobalVars().setPrefInt("channel", mChannel.id);
        action("channel", mChannel.id);


        // start_time 0 means live, so the base is the current time. fixTime is used only in the
        // log line.
        if (start_time == 0) {
            int fixTime = GlobalVar.GlobalVars().getPrefInt("timeError");
            startPlayback = System.currentTimeMillis();
            Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format(startPlayback)
                    + " second:" + startPlayback
                    + " || device: "
                    + TimeFunc.timeShort().format(startPlayback + fixTime * 1000L));
            action("search_guide", System.currentTimeMillis());
        } else {
            // start_time is in seconds. For example, 1600 becomes a base of 1,600,000 ms.
            startPlayback = start_time * 1000;
            action("search_guide", startPlayback);
        }
        positionPlayback = startPlayback;
        // Clearing startingPlayback lets updateTimer send progress events again.
        Channel.startingPlayback = false;
    }

    @Override
    protected long getCurrentPosition() {
        return mVideo == null ? 0 : mVideo.getCurrentPosition();
    }

    @Override
    protected boolean isPlaying() {
        return mVideo.isPlaying();
    }

    @Override
    protected void pauseVideo() {
        mVideo.pause();
    }

    @Override
    protected void stopVideo() {
        mVideo.stopPlayback();
    }

    @Override
    protected void stopVideoPlayback() {
        mVideo.stopPlayback();
    }

    @Override
    protected void restart(boolean start_playing) {
        // In HLS mode, when the stream started less than 30 s from now in either direction, the
        // position is moved back to 30 s before now.
        if (GlobalVar.GlobalVars().videoMode() == VideoMods.HLS && Math.abs(startPlayback - System.currentTimeMillis()) < 30000) {
            positionPlayback = System.currentTimeMillis() - 30000;
        }
        if (mChannel != null) {
            // Live restarts at 0. Otherwise the position in ms is converted to whole seconds, for
            // example 1,234,567 becomes 1234.
            mChannel.playBack( (Channel.bPlaybackLive) ? 0 : positionPlayback / 1000, Channel.bPlaybackGuideLive, true, start_playing);
        }
    }

    @Override
    protected void onEvent(String event, long position, Intent intent) {
        // Events are handled only once the VideoView exists, because most handlers call it
        // directly.
        if (mVideo != null ) super.onEvent(event, position, intent);
    }

    /**
     * Only logs the prepared size against the channel's aspect ratio, and the layout is not
     * changed here.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        int w = mediaPlayer.getVideoWidth();
        int h = mediaPlayer.getVideoHeight();
        Log.i(TAG, "onPrepared w:" + w + " h:" + h+ " ar:" + mChannel.ar);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int w, int h) {
        Log.i(TAG, String.format("VideoSizeChanged w:%d h:%d", w, h ));
    }
}
