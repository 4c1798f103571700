/*
 * Plays a channel stream in a MediaPlayer that draws on a SurfaceView, and reports its state as
 * actions. play releases any earlier player, builds a new one and prepares it asynchronously.
 * onPrepared starts it, onInfo turns buffering into loading states, and onError drops the player
 * and calls error() a second later. The surface callbacks attach the display whichever of surface
 * and player comes second. A single-thread executor posts a monitor message every 200 ms from
 * onCreateView until onDestroy.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Channel player for the non-HLS (UDP/TS) streams below Android N. It was written over the IJK
 * player library, which is not served: this version drives the platform MediaPlayer (the API the
 * IJK player copies) on a SurfaceView. Positions are epoch ms; playBack takes seconds.
 */
public class VideoIJK extends VideoBase implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
    private static final String TAG = VideoIJK.class.getSimpleName();

    /**
     * Null when the layout has no R.id.Video; then no callbacks or timer are set up, and onEvent
     * drops every event.
     */
    private SurfaceView mVideo;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; position and play-state queries check it,
     * so they never reach a player that is still preparing.
     */
    private boolean prepared = false;
    /**
     * The play state last reported by playState, so an action goes out only when the state
     * changes.
     */
    private boolean isPlaying = false;
    private long tmLastError = 0;    /* время последней ошибки */
    private long lastPosition = 0;   // kept after a release, so error() can go on from it
    private ScheduledExecutorService executor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_video_ijk, container, false);
        mVideo = mMainView.findViewById(R.id.Video);
        if (mVideo != null) {
            mVideo.getHolder().addCallback(this);
            mVideo.setOnClickListener(view -> {
                Log.i(TAG, "ClickVideo");
                action("ClickVideo", -1);
            });
            mVideo.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) new Handler().postDelayed(() -> action("hideControls", 0), 10);
            });
            // Не перехватываем события
            mVideo.setClickable(false);
            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);

            // updateTimer runs on monitorHandler every 200 ms through self.
            self = this;
            // One thread is enough: it only posts a message, and the work runs on the handler's
            // thread.
            executor = Executors.newScheduledThreadPool(1);
            executor.scheduleWithFixedDelay(() -> monitorHandler.sendMessage(monitorHandler.obtainMessage()),
                    0, 200, TimeUnit.MILLISECONDS);
        }
        return mMainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is dropped on pause; playback comes back only through a new play or restart.
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the 200 ms posting, so no more monitor messages are queued for this fragment.
        if (executor != null) executor.shutdown();
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so the queries stop reading until the next
        // onPrepared.
        prepared = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // The surface may appear before or after play builds the player; both paths call
        // setDisplay, so whichever comes second connects them.
        if (player != null) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // Detaches the player from the surface that is being destroyed.
        if (player != null) player.setDisplay(null);
    }

    private void playerProperty() {
        int type = (int) DisplayFormat.displayType().id;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.setMargins(0, 0, 0, 0);
        // A null aspect ratio is treated as 4:3.
        boolean ar43 = mChannel.ar == null || mChannel.ar.equals("4:3");
        Log.i(TAG, "Aspect ration:" + mChannel.ar + " player_type:" + type);
        switch (type) {
            case 1: /* Сохранение пропорций */
                if (ar43) {
                    // Example: 4:3 with proportions kept gives a 960 wide view with 160 margins on
                    // each side, 1280 in all.
                    params.width = GlobalVar.scaleVal(960);
                    params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                }
                break;
            case 2: /* Широкоформатный: 4:3 is enlarged to 1440x1080 and cropped */
                if (ar43) {
                    params.width = GlobalVar.scaleVal(1440);
                    params.height = GlobalVar.scaleVal(1080);
                    // 1440 wide minus 80 per side leaves 1280, and 1080 high minus 180 top and
                    // bottom leaves 720, so the picture fills that window and its edges are cut
                    // off.
                    params.setMargins(-GlobalVar.scaleVal(80), -GlobalVar.scaleVal(180), -GlobalVar.scaleVal(80), -GlobalVar.scaleVal(180));
                }
                break;
            case 4: /* Обрезать края */
                params.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                break;
        }
        mVideo.setLayoutParams(params);
    }

    @Override
    public void play(Channel.Stream mStream, long start_time, Channel mChannel) {
        super.play(mStream, start_time, mChannel);
        GlobalVar.GlobalVars().hideError(3);
        action("StartTime", start_time);
        action("pbLoading", 1);
        nPatchTime = 0;
        lastPosition = 0;
        this.mStream = mStream;
        this.mChannel = mChannel;
        playerProperty();
        Uri video = Uri.parse(mStream.url);
        action("loadTime", System.currentTimeMillis());

        // Any player from an earlier play is released first, so only one player's callbacks are
        // live.
        releasePlayer();
        try {
            Log.i(TAG, "play:" + video);
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnInfoListener(this);
            player.setOnErrorListener(this);
            // With no surface yet, surfaceCreated attaches it later.
            if (surfaceHolder != null) player.setDisplay(surfaceHolder);
            player.setDataSource(mMainView.getContext(), video);
            // Returns at once; onPrepared starts playback, and failures arrive in onError.
            player.prepareAsync();
        } catch (IOException | UnsatisfiedLinkError | IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
            releasePlayer();
            // The alert offering settings is shown only when the player_type preference is on.
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type"))
                WinTools.alert(getString(R.string.title_error), getString(R.string.error_init_play),
                        (dialog, which) -> action("showSettings", 0));
            return;
        }
        GlobalVar.GlobalVars().setPrefInt("channel", mChannel.id);
        action("channel", mChannel.id);

        // start_time is in seconds, 0 means live from now.
        if (start_time == 0) {
            startPlayback = System.currentTimeMillis();
            action("search_guide", System.currentTimeMillis());
        } else {
            // Example: start_time 120 becomes startPlayback 120000 ms.
            startPlayback = start_time * 1000;
            action("search_guide", startPlayback);
        }
        positionPlayback = startPlayback;
        Channel.startingPlayback = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a callback from a player that a later play call has already replaced.
        if (mp != player) return;
        prepared = true;
        Log.i(TAG, "onPrepared w:" + mp.getVideoWidth() + " h:" + mp.getVideoHeight());
        mp.start();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "what:" + what + " extra:" + extra);
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                action("playState", PlayState.BUFFERING.getText());
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                action("pbLoading", 0);
                break;
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError what:" + what + " extra:" + extra);
        // Errors within 5 s of the last handled one are swallowed, so a burst gives one retry.
        if (System.currentTimeMillis() - tmLastError < 5000)
            return true;
        tmLastError = System.currentTimeMillis();
        if (getContext() != null)
            GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.error_playback_video_stream))), 3);
        releasePlayer();
        // The player is released first, and error() runs one second later on this thread's
        // handler.
        new Handler().postDelayed(this::error, 1000);
        return true;
    }

    @Override
    protected void playState() {
        // Compares with the last reported state, so timer ticks send nothing while the state stays
        // the same.
        if (isPlaying == isPlaying()) return;
        if (isPlaying()) {
            action("pbLoading", 0);
            action("playState", PlayState.PLAYING.getText());
        } else {
            action("playState", PlayState.PAUSED.getText());
        }
        isPlaying = isPlaying();
    }

    @Override
    protected long getCurrentPosition() {
        // Without a prepared player, the last position read is returned.
        if (player != null && prepared) lastPosition = player.getCurrentPosition();
        return lastPosition;
    }

    @Override
    protected boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    @Override
    protected void pauseVideo() {
        // Checked first, so pause never reaches a released or still-preparing player.
        if (isPlaying()) player.pause();
    }

    @Override
    protected void stopVideo() {
        pauseVideo();
    }

    @Override
    protected void stopVideoPlayback() {
        releasePlayer();
    }

    @Override
    protected void restart(boolean start_playing) {
        // For HLS started less than 30 s ago, the position is moved back to 30 s before now.
        if (GlobalVar.GlobalVars().videoMode() == VideoMods.HLS && Math.abs(startPlayback - System.currentTimeMillis()) < 30000) {
            // Example: HLS started 10 s ago moves positionPlayback to now minus 30 s, which is 20
            // s before the start.
            positionPlayback = System.currentTimeMillis() - 30000;
        }
        if (mChannel != null) {
            // Live asks playBack for 0; otherwise the position is passed in seconds, e.g. 120000
            // ms becomes 120.
            mChannel.playBack(Channel.bPlaybackLive ? 0 : positionPlayback / 1000, Channel.bPlaybackGuideLive, true, start_playing);
        }
    }

    @Override
    protected void onEvent(String event, long position, Intent intent) {
        // Events arriving before onCreateView found the view are dropped.
        if (mVideo != null) super.onEvent(event, position, intent);
    }
}
