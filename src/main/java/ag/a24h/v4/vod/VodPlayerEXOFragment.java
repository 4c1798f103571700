/*
 * Plays VOD streams in an ExoPlayer instance inside the fragment's PlayerView, filling in the base
 * player's abstract hooks. onCreateView builds the player through initVideo. play and playUrl pick
 * an HLS, DASH or progressive source from the URL text and start it, and onDestroy releases the
 * player. Positions reported upward are shifted by exoStart, which onTimelineChanged keeps in step
 * with the current period. Scrub events reach onEvent, where seekNext and lastSeek merge rapid
 * seeks. updateTimer enforces the auto-start position, raises one finish event near the end and
 * publishes decoder statistics.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Locale;

public class VodPlayerEXOFragment extends VodPlayerBase implements PlaybackPreparer, Player.EventListener {
    private static final String TAG = VodPlayerEXOFragment.class.getSimpleName();
    private PlayerView mVideo;
    private SimpleExoPlayer player;
    private TrackSelector trackSelector;
    private DataSource.Factory dataSourceFactory;
    /**
     * Offset added to the player's position so that getCurrentPosition counts from the start of
     * the current period; onTimelineChanged sets it, and it stays zero until then.
     */
    private long exoStart = 0;
    /**
     * Latest scrub target waiting for the delayed previewTempSeekNext event to apply it; zero
     * means nothing is pending.
     */
    private long seekNext = 0;
    /**
     * Target of the last scrub seek actually issued; zero means no scrub is in progress, and
     * continuePlaySeek clears it.
     */
    private long lastSeek = 0;
    /**
     * Set once the finish event has fired for the current URL, so updateTimer raises it only once;
     * playUrl clears it.
     */
    private boolean isFinish = false;

    public VodPlayerEXOFragment() {
        super();
    }

    @Override
    public void preparePlayback() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_vod_player_exo, container, false);
        pbLoading = (ProgressBar) mMainView.findViewById(R.id.pbLoading);
        mVideo = new PlayerView(getContext());
        // The player is created only when the layout provides this PlayerView; otherwise player
        // stays null, and the null-checking methods such as playUrl return without effect.
        if ((mVideo = (PlayerView) mMainView.findViewById(R.id.Video)) != null) {
            initVideo();
        }
        init();
        return mMainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown; clearing the fields lets the null checks elsewhere treat
        // the player as gone.
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    /**
     * Takes the data source factory from the application object and returns null when GlobalVar
     * has no app, so the source factories in playUrl are then built with null.
     */
    private DataSource.Factory buildDataSourceFactory() {
        if (GlobalVar.GlobalVars().app() == null)
            return null;
        return GlobalVar.GlobalVars().app().buildDataSourceFactory();
    }

    private void initVideo() {

        if (mVideo == null)
            return;

        // The player surface is kept out of focus handling so it never takes focus from other
        // views.
        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity());
        // Prefers extension renderers over platform decoders when an extension is available.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        dataSourceFactory = buildDataSourceFactory();

        // The player must exist before it is attached to the view and before this fragment
        // registers as its listener for state, timeline and error callbacks.
        player = ExoPlayerFactory.newSimpleInstance(getContext(), renderersFactory, trackSelector);
        mVideo.setUseController(false);
        mVideo.setPlayer(player);
        player.addListener(this);
    }

    @Override
    protected boolean isPlaying() {
        if (player == null)
            return false;
        // Reports the play-when-ready flag, so a player that is buffering but set to play counts
        // as playing.
        return player.getPlayWhenReady();
    }

    @Override
    protected long getDuration() {
        if (player == null) return 0;
        // ExoPlayer returns C.TIME_UNSET while the duration is unknown, so callers can see that
        // value before preparation finishes.
        return player.getDuration();
    }

    @Override
    protected long getCurrentPosition() {
        if (player == null) return 0;
        // The offset makes the value period-relative. For example, a period that starts 5000 ms
        // before the window gives exoStart 5000, so a window position of 7000 ms is reported as
        // 12000 ms.
        return exoStart + player.getCurrentPosition();
    }

    @Override
    public void play(final String url) {
        // Resets the start offset and reports the paused state before loading, so the spinner
        // stays up until onPlayerStateChanged reports playing.
        setStartPlayback(0);
        action("playState", PlayState.PAUSED.getText());

        Log.i(TAG, "play:" + url);

        pbLoading.setVisibility(View.VISIBLE);
        playUrl(url);
    }

    @Override
    protected void seekTo(long ms) {
        if (player != null) {
            player.seekTo(ms);
        }
    }

    @Override
    protected void playUrl(String url) {
        if (player == null)
            return;
        isFinish = false;

        Log.i(TAG, "url:" + url);

        pbLoading.setVisibility(View.VISIBLE);

        Uri uri = Uri.parse(url);
        // Stopping first drops the previous source before a new one is prepared on the same
        // player.
        player.stop();
        BaseMediaSource baseMediaSource;
        LoopingMediaSource mediaSource;
        try {
            Log.i(TAG, "play:" + uri.toString());
            // When the fragment has no context, returns before building a source, which leaves the
            // player stopped and the spinner visible.
            if (getContext()==null)
                return;
            // The source type comes from the URL text: .m3u8 or formats=hls selects HLS, .mpd
            // selects DASH, and anything else is read progressively.
            if (url.contains(".m3u8") || url.contains("formats=hls")) {
                baseMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            } else
            if (url.contains(".mpd")) {
                baseMediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            } else {
                baseMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(Uri.parse(url));
            }
            // LoopingMediaSource makes the item restart from its beginning instead of ending, so
            // the end of the video is detected by updateTimer.
            mediaSource = new LoopingMediaSource(baseMediaSource);
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
        } catch (UnsatisfiedLinkError e) {
            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                WinTools.alert(getString(R.string.title_error),
                        getString(R.string.error_init_play),
                        (dialog, which) -> action("showSettings", 0));
            }
        }
    }

    @Override
    protected void forward() {
        // Does nothing until duration is non-zero; otherwise jumps to the next 5% mark. With
        // duration 600000 ms the step rew is 30000; from 95000 ms, (95000 + 30000) / 30000 is 4
        // under long division, giving 120000. A target past the end becomes one second before the
        // end.
        if (duration == 0) return;
            // вычесление целого значения
        int rew = Math.round(duration / 20);
        long pos = getStartPlayback() + getCurrentPosition();
        long pos20 = Math.round((pos + rew) / rew) * rew;
        seek((pos20 > duration) ? duration - 1000 : pos20);
    }

    @Override
    protected void rewind() {
        // Jumps to the 5% mark below the position minus half a step, clamped at zero. With a step
        // of 30000, from 110000 ms, (110000 - 15000) / 30000 is 3, giving 90000; from 95000 ms,
        // 80000 / 30000 is 2, giving 60000.
        if (duration == 0) return;
        int rew = Math.round(duration / 20);
        int pos = Math.round((getStartPlayback() + getCurrentPosition() - rew/2) / rew)*rew;
        seek((pos < 0) ? 0: pos);
    }

    @Override
    protected void VideoPause() {
        Log.i(TAG, "VideoPause");
        if (player != null) {
            // Only clears play-when-ready; the loaded media and buffer stay, so VideoStart resumes
            // from the same point.
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    @Override
    protected void VideoStart() {
        player.setPlayWhenReady(true);
        player.getPlaybackState();
    }

    @Override
    protected void VideoStop() {
        // stop keeps the player instance, so playUrl can later prepare a new source on it.
        player.stop();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // When the timeline has no period at the player's current index, such as an empty
        // timeline, the offset falls back to zero.
        if (player.getCurrentPeriodIndex() >= timeline.getPeriodCount()) {
            exoStart = 0;
            return;
        }
        Timeline.Period period = timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
        // A period that starts before its window has a negative position in the window, which
        // gives a positive offset.
        exoStart = -period.getPositionInWindowMs();
    }

    @Override
    protected void onEvent(String key, long data, Intent intent) {
        super.onEvent(key, data, intent);
        switch (key) {
            // Applies the newest target stored while scrubbing and clears it, so each burst of
            // scrub events ends in a single seek.
            case "previewTempSeekNext":
                if (seekNext != 0) {
                    player.seekTo(seekNext);
                    seekNext = 0;
                }
                break;
            case "previewTempSeek":
                Log.i(TAG, "<seek previewTempSeek:" + data + " setPlayWhenReady: " + player.getPlayWhenReady());
                // Scrubbing always pauses playback first.
                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    player.getPlaybackState();
                }
                // Ignores targets in the same whole second as the current position; for example,
                // 61400 and 61900 both fall in second 61.
                if (data / 1000 == player.getCurrentPosition() / 1000){   // данные не изменились
                    break;
                }
                // While the previous scrub seek has not landed (the position still differs from
                // lastSeek), the new target is only recorded. The first such target schedules
                // previewTempSeekNext 50 ms later, and later ones overwrite seekNext, so that
                // delayed event applies the newest.
                if ( lastSeek != 0 && lastSeek != player.getCurrentPosition()) { // ждать отпускания события
                    if (seekNext == 0) {
                        seekNext = data;
                        new Handler().postDelayed(() -> action("previewTempSeekNext", data), 50);
                    }
                    else seekNext = data;

                    break;
                }

                // Seeks directly when no scrub is pending or the last one has been reached, and
                // remembers the target for the check above.
                player.seekTo(data);
                player.setPlayWhenReady(false);
                lastSeek = data;
                Log.i(TAG, ">play previewTempSeek:" + data / 1000);
                break;
            // Ends scrubbing: seeks to the final target, resumes 10 ms later through VideoStart
            // and clears both scrub fields so the next scrub starts fresh.
            case "continuePlaySeek":
                Log.i(TAG, "play previewTempSeek continuePlay:" + data / 1000);
                player.seekTo(data);
                new Handler().postDelayed(this::VideoStart, 10);
                seekNext = 0;
                lastSeek = 0;
                break;
        }
    }

//Player.EventListener interface
@Override
public void onLoadingChanged(boolean isLoading) {

}

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only play-when-ready is checked, not playbackState, so a player that is set to play but
        // still buffering is already reported as PLAYING with the spinner hidden.
        if (playWhenReady) {
            pbLoading.setVisibility(View.GONE);
            action("pbLoading", 0);
            action("playState", PlayState.PLAYING.getText());
        } else action("playState", PlayState.PAUSED.getText());
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Reports the playback error globally, then one second later seeks to the same absolute
        // position (player position plus the start offset) to carry on from there.
        GlobalVar.GlobalVars().error(new Message(new Message.Error(
                WinTools.getActivity().getString(R.string.error_play_vod))), 4);
        Handler mHideHandler = new Handler();
        mHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                seek(getCurrentPosition() + getStartPlayback());
                mHideHandler.removeCallbacks(this);
            }
        }, 1000);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    protected void updateTimer(boolean runHide) {
        super.updateTimer(runHide);
        // Position checks run only while playing; the video info line is published on every tick
        // regardless.
        if (isPlaying()) {
            long cur = getCurrentPosition();
            // Positions before autoStartPosition are skipped by seeking forward to it, and the
            // tick ends there without publishing info.
            if (cur < autoStartPosition) {
                seekTo(autoStartPosition);
                return;
            }
            long max = getDuration();
            // Within the last second, such as 599200 of 600000 ms, finish is raised once. The
            // positive-position check stops an unprepared player, where both values are 0, from
            // matching.
            if (cur > 0 && max - cur < 1000) {
                if (!isFinish) {
                    isFinish = true;
                    action("finish", 0);
                }
            }
        }
        action("show_video_info", 0, new Name(0, getVideoString()));
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    private static String getPixelAspectRatioString(float pixelAspectRatio) {
        // Returns an empty string for an unknown or square pixel ratio; otherwise 1.333 gives "
        // par:1.33", formatted with the US locale so the decimal separator is a dot.
        return pixelAspectRatio == Format.NO_VALUE || pixelAspectRatio == 1
                ? ("")
                : " par:" + String.format(Locale.US, "%.02f", pixelAspectRatio);
    }

    private static String getDecoderCountersBufferCountString(final DecoderCounters counters) {
        if (counters == null)
            return "";
        // Makes the counter values written by the playback thread visible before they are read.
        counters.ensureUpdated();
        return " sib:" + counters.skippedInputBufferCount
                + " sb:" + counters.skippedOutputBufferCount
                + " rb:" + counters.renderedOutputBufferCount
                + " db:" + counters.droppedBufferCount
                + " mcdb:" + counters.maxConsecutiveDroppedBufferCount
                + " dk:" + counters.droppedToKeyframeCount;
    }

    /**
     * Builds a one-line summary of MIME type, format id, resolution, pixel ratio, buffer counters
     * and bitrate. It is "none" without a player and empty until both a format and counters exist.
     */
    protected String getVideoString() {
        if (player == null)
            return "none";
        final Format format = player.getVideoFormat();
        final DecoderCounters decoderCounters = player.getVideoDecoderCounters();
        String videoString = "";
        if (format != null && decoderCounters != null)
            videoString = format.sampleMimeType + "(id:" + format.id + " r:" + format.width + "x" + format.height
                    + getPixelAspectRatioString(format.pixelWidthHeightRatio)
                    + getDecoderCountersBufferCountString(decoderCounters)
                    + " bitrate:" + format.bitrate+")";
        return videoString;
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }
}
