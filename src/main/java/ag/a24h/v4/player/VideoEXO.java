/*
 * Plays a channel stream with ExoPlayer inside a fragment view and reports playback state,
 * progress and errors to the base class through action events. onCreateView inflates the layout,
 * and initVideo builds the player and track selector and starts a single-thread scheduler that
 * sends a tick every 200 ms to a static Handler, which calls updateTimer on the instance held in
 * the static self field. play picks an HLS or progressive media source and records startPlayback;
 * updateTimer then adds the player position, exoStart and startPlayback to get the reported
 * position. onTracksChanged lists audio tracks into PlaybackOptions and pins the video track
 * nearest the saved bitrate, and play_language later applies the user's track choice. Source and
 * remote errors are tagged for Sentry once per distinct key, and then error() is called after a
 * delay.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.a24hApplication;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.Track;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.counters.TNSCounter;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DataSource;

import io.sentry.Sentry;
import io.sentry.event.BreadcrumbBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/***
 * player based on ExoPlayer
 */
public class VideoEXO extends VideoBase implements Player.EventListener {
    private static final String TAG = VideoEXO.class.getSimpleName();
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private PlayerView mVideo;
    /**
     * Default selector parameters, applied once in initVideo as the selector's starting state
     * before any overrides are layered on.
     */
    private final DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
    /**
     * Static link used by the static monitorHandler to reach the live instance; it is set at the
     * end of initVideo and cleared in onDestroy only if it still points at this instance.
     */
    private static VideoEXO self;
    /**
     * Player position in ms of the last bitrate and info refresh in updateTimer; play resets it to
     * 0.
     */
    private long checkTime=0;
    /**
     * Last video bitrate written to the "bitrate" preference, so an unchanged value is not written
     * again.
     */
    private int bitrate=0;
    /**
     * Last play state sent by playState, so PLAYING and PAUSED events go out only when the state
     * changes.
     */
    private boolean isPlaying=false;
    /**
     * Set by onTimelineChanged to the negated position of the current period in its window, and to
     * 0 when the period index is outside the timeline.
     */
    private long exoStart=0; // correction for play stream periods
    /**
     * Key of the last error sent to metrics and Sentry; the same key twice in a row is sent only
     * once.
     */
    private String last_error = "";
    /**
     * Scheduler that produces the 200 ms ticks; initVideo replaces it and onDestroy shuts it down.
     */
    private ScheduledExecutorService executor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_v4_video_exo, container, false );
        mVideo = new PlayerView(getContext());

        // mVideo becomes the layout's Video view; initVideo runs only when that view exists, so
        // otherwise the player stays null.
        if ( (mVideo = mMainView.findViewById(R.id.Video)) != null ) initVideo();

        return mMainView;
    }

    @Override
    public void onDestroy() {
        // The executor is shut down before the player is released so that no more ticks reach
        // updateTimer. self is cleared only if it is this instance, so a newer fragment's
        // registration survives.
        super.onDestroy();
        if (executor != null) executor.shutdownNow();
        if (self == this) self = null;
        releasePlayer();
    }

    private void initVideo(){
        if (mVideo==null) return;
        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);

        // This check comes after the track selector is built, so with no context the selector
        // exists but the player stays null.
        if ( getContext() == null) return ;
        // prefer extension renderers over the platform decoders
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
        renderersFactory.setExtensionRendererMode( DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        // The player shares trackSelector, so the parameter changes made in play_language and
        // onTracksChanged act on this player.
        player = new SimpleExoPlayer.Builder(getContext(), renderersFactory).setTrackSelector( trackSelector).build();

        // Built-in controls are off; play and pause are driven through the fragment's actions.
        mVideo.setUseController(false);
        mVideo.setPlayer(player);
        // Registers this class as the Player.EventListener, so the callbacks further down fire for
        // this player.
        player.addListener(this);

        // monitor the playback progress every 200 ms
        if (executor != null) executor.shutdownNow();
        // A fresh executor per initVideo call; the local copy below is what the posted lambda
        // captures, so a pending post checks the executor it was made for, not a later
        // replacement.
        executor = Executors.newScheduledThreadPool(1);
        ScheduledExecutorService executor = this.executor;
        // Scheduling is deferred through a Handler post, and the isShutdown check skips it if
        // onDestroy already shut this executor down.
        new Handler().post(()->{
            if (executor.isShutdown()) return;
            executor.scheduleWithFixedDelay(() ->{
                // Ticks run on the executor thread, so each one only sends a message; the work
                // happens on monitorHandler's looper, where updateTimer touches the player and the
                // views.
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }, 0, 200, TimeUnit.MILLISECONDS);
        });

        mVideo.setOnClickListener( (v) ->{
            Log.i(TAG, "ClickVideo");
            // A click is forwarded as the "ClickVideo" action with the value -1.
            action("ClickVideo", -1);
        });
        // after get focus will cancel OSD
        mVideo.setOnFocusChangeListener((v, hasFocus)->{
            if (!hasFocus) return;
            // hideControls is posted 10 ms later instead of running inside the focus callback.
            new Handler().postDelayed(()->{
                action("hideControls", 0);
            }, 10);
        });

        mVideo.setClickable(false);
        mVideo.setFocusable(false);
        // self is set last; until then monitorHandler drops every tick.
        self = this;
    }

    /**
     * Turns each tick message into an updateTimer call on the current self; a null self means the
     * tick is ignored.
     */
    private final static Handler monitorHandler = new Handler(){
        public void handleMessage(Message msg) {
            if (self != null) self.updateTimer();
        }
    };

    protected void onEvent(String event, long cur_time, Intent intent){
        // on Sony devices a restart is skipped while the video is still playing
        if ( a24hApplication.isSony() && "restart".equals(event) )
            if ( player.isPlaying() ) return;

        // Every event except a skipped Sony restart goes to the base class first; play_language is
        // then handled here.
        super.onEvent(event, cur_time, intent);
        if ( "play_language".equals(event) ) {
            // The chosen Track arrives as the serializable "obj" extra; a null track is ignored.
            Track track = (Track) intent.getSerializableExtra("obj");
            if (track!=null) play_language(track);
        }

    }
    // Change track mode. It is need for change audio track and for enable subtitle
    private void play_language( Track track){
        // Builds on the current parameters, so the overrides already set on other renderers are
        // kept.
        DefaultTrackSelector.ParametersBuilder parametersBuilder =
                trackSelector.buildUponParameters();

        // The target renderer is re-enabled first, which is needed when a subtitle or audio
        // renderer was disabled before.
        parametersBuilder.setRendererDisabled(track.render_index, false);

        // track_id -2 and -1 take the same path: the overrides on this renderer are cleared and
        // the selector picks its default track again.
        if (track.track_id==-2)
        {
            parametersBuilder.clearSelectionOverrides(track.render_index);
        }
        else if (track.track_id==-1)
            parametersBuilder.clearSelectionOverrides(track.render_index);
        else
        {
            // Any other id pins group_id/track_id within this renderer's groups; if no mapped
            // track info exists yet, only the re-enable step takes effect.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(track.render_index);
                DefaultTrackSelector.SelectionOverride selectionOverride =
                        new DefaultTrackSelector.SelectionOverride(track.group_id, track.track_id);
                parametersBuilder.setSelectionOverride( track.render_index, trackGroups, selectionOverride);
                }
        }
        // Setting the parameters makes the selector choose tracks again with the new override.
        trackSelector.setParameters(parametersBuilder);
    }

    @Override
    public void onStop(){
        super.onStop();
        // The player is stopped but not released, so a later play can prepare a new source on the
        // same instance.
        if (player!=null) player.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // on Sony devices the player keeps playing when paused
        if ( a24hApplication.isSony() ) return;

        // On other devices a pause stops the player, and play must prepare the source again.
        if (player!=null) player.stop();
    }


    /**
     * Places and scales the video view for the display type from DisplayFormat and the channel's
     * aspect ratio. The cast assumes the view's parent is a RelativeLayout.
     */
    private void playerProperty() {
        int type = (int) DisplayFormat.displayType().id;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();
        // Every alignment rule and margin is cleared first, so rules from an earlier channel or
        // display type do not carry over; an unknown type keeps only this reset.
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, 0, 0 );

        Log.i(TAG, "Aspect ration:" + mChannel.ar + " player_type:" + type);
        switch (type)
        {

            case 1:
            {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;

                if (mChannel.ar == null || mChannel.ar.equals("4:3"))
                {
                    // A 4:3 or unknown ratio gets 960 scaled units of width plus 160 on each side,
                    // which adds up to 160 + 960 + 160 = 1280, the same width the other branch
                    // uses for 16:9.
                    params.width = GlobalVar.scaleVal(960);
                    params.setMargins(GlobalVar.scaleVal(160),0 , GlobalVar.scaleVal(160), 0);
                }
                else
                {
                    params.width = GlobalVar.scaleVal(1280);
                    params.setMargins(0,0,0,0);
                }

                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);

                break;
            }
            case 2:
            {


                // For 4:3 or an unknown ratio the view is aligned to all four parent edges, so it
                // spans the parent; other ratios keep the existing width and height.
                if (mChannel.ar == null || mChannel.ar.equals("4:3")) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                break;
            }
            case 3:
            {

                // Same edge alignment as type 2, but the content is stretched to fill the view
                // rather than fixed to its width.
                if (mChannel.ar == null || mChannel.ar.equals("4:3")) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }

                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;
            }
            case 4:
            {
                // Type 4 fits the content inside the view and keeps 160 scaled units of margin on
                // each side for every aspect ratio.
                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                params.setMargins(GlobalVar.scaleVal(160)
                        ,0
                        ,GlobalVar.scaleVal(160)
                        ,0);
                break;
            }
        }

        mVideo.setLayoutParams(params);
        Log.i(TAG, "channel:" + mChannel.getId() + " name:"  + mChannel.getId()
                + " Aspect ration:" + mChannel.ar + " player_type:" + type
                + " margin left:" + params.leftMargin
                + " right:" + params.rightMargin
                + " resize mode: " + mVideo.getResizeMode()
        );
    }


    // current playing state of the player
    @Override
    protected boolean isPlaying(){ return  ( player == null ) ? false : player.getPlayWhenReady(); };

    // make pause player
    @Override
    protected void pauseVideo(){
        // Only clears playWhenReady; the prepared source stays loaded, so playback can resume at
        // the same position.
        if (player!=null) player.setPlayWhenReady(false);
        if (player!=null) player.getPlaybackState();
    }

    @Override
    protected void stopVideo(){
        player.setPlayWhenReady(false);
    }

    private void releasePlayer() {
        if (player != null) {
            // Frees the player's decoders; player and trackSelector are nulled so that the null
            // checks elsewhere treat the player as gone.
            player.release();
            player = null;
            trackSelector = null;
        }
    }
    // stop media player
    @Override
    protected void stopVideoPlayback(){
        player.setPlayWhenReady(false);
        // Detaches the view from the player while keeping the player itself.
        mVideo.setPlayer(null);
    }

    @Override
    protected void restart(boolean goLive) {

        // In HLS mode, if playback began less than 30 s ago in either direction, the restart
        // position moves to 30 s before now. Example: startPlayback = now - 10 000 gives |diff| =
        // 10 000 < 30 000, so positionPlayback = now - 30 000.
        if (GlobalVar.GlobalVars().videoMode() == VideoMods.HLS
                && Math.abs(startPlayback - System.currentTimeMillis()) < 30 * 1000)
            positionPlayback = System.currentTimeMillis() - 30 * 1000;

        mChannel = Channel.current;
        Log.i(TAG, "restart:" + (mChannel == null));
        if (mChannel != null) {
            Log.i(TAG, "restart:" + startPlayback);
            // Live restarts pass 0; archive restarts pass the position in seconds.
            mChannel.playBack(Channel.bPlaybackLive ? 0 : positionPlayback / 1000, Channel.bPlaybackGuideLive, true, goLive);
        }
    }

    // each after 200 ms time will update info about playback position
    @Override
    protected void updateTimer() {
        // playState runs first, so any change of play state is sent before progress for this tick.
        playState();
        if ( isPlaying() ){

            // Example: seek = 1 600 000 s gives startPlayback = 1 600 000 000; with the player at
            // 5 000 ms and exoStart at 0, cur_pos = 1 600 005 000.
            long cur_pos = exoStart + (player.getCurrentPosition() + startPlayback);
            // report progress when the position has changed
            if ( cur_pos != positionPlayback ) {
                // Progress is suppressed while Channel.startingPlayback is set, but
                // positionPlayback is still kept current.
                if ( !Channel.startingPlayback )  action("progress", cur_pos);
                positionPlayback = cur_pos;
            }
            // Bitrate and the info text are refreshed only once the player position has moved more
            // than 100 ms past the last refresh, so roughly on every second tick while playing.
            if ( getCurrentPosition() - checkTime > 100){
                checkTime = getCurrentPosition();
                checkBitrate();
                // The info view follows the "show_playback_info" preference, and its visibility is
                // changed only when it differs from the wanted state.
                if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info"))
                {
                    ((TextView)mMainView.findViewById(R.id.videoInfo)).setText(getVideoString());
                    if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE)
                        mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
                }
                else if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE)
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
            }


            // statistics counter call when more than 30 seconds passed since the patch time
            if (getCurrentPosition() - nPatchTime*1000 > 30*1000) {
                // Live playback reports cur_pos in seconds; archive playback reports seconds since
                // startPlayback. Example: cur_pos = startPlayback + 45 000 gives 45.
                long position = ( cur_pos - (Channel.bPlaybackLive ? 0 : startPlayback) ) / 1000;
                TNSCounter.call(position );
                saveHistory();
            }
        }
    }

    // check base bitrate
    private void checkBitrate(){
        Format videoFormat = player.getVideoFormat();
        if ( videoFormat == null ) return;

        // The bitrate is saved only when the format reports one, the player is past 30 s, and the
        // value has changed; onTracksChanged reads it back as saveBitrate.
        if (videoFormat.bitrate > 0 && getCurrentPosition() > 30 * 1000 && videoFormat.bitrate != bitrate) {
            bitrate = videoFormat.bitrate;
            GlobalVar.GlobalVars().setPrefInt("bitrate", bitrate);
        }
    }

    // return string of information about current video stream
    protected  String getVideoString(){
        // Returns an empty string when there is no player, video format or decoder counters; the
        // bitrate is shown rounded to Kbit/s, for example 2 500 000 becomes 2500.
        if ( player == null ) return "";
        String ret = "";
        Format videoFormat = player.getVideoFormat();
        DecoderCounters videoDecoderCounters = player.getVideoDecoderCounters();
        if (videoFormat != null && videoDecoderCounters!=null)
        {
            ret = "ExoPlayer2. " + videoFormat.sampleMimeType  ;
            ret += " id: " + videoFormat.id;
            ret += " resolution: " + videoFormat.width + "x" + videoFormat.height ;
            if ( videoFormat.bitrate > 0 ) ret += " bitrate: " + Math.round(videoFormat.bitrate/1000f) + " Kbit/s";

        }
        return ret;
    }


    // return string description about audio format
    private String getAudioString(){
        // Returns an empty string when no audio format is active yet.
        Format audioFormat = player.getAudioFormat(); // current audio format
        if ( audioFormat == null ) return "";
        return getAudioString(audioFormat);
    }

    // return string description about current  audio format
    private String getAudioString( Format audioFormat ){
        // Returns "no" when there are no audio decoder counters; otherwise a line that starts with
        // a newline, so several tracks stack in a log.
        String ret="";
        DecoderCounters audioDecoderCounter = player.getAudioDecoderCounters();
        if (audioDecoderCounter!=null){
            String subMime = audioFormat.sampleMimeType  ;
            ret = "\n" + subMime + "(id:" +audioFormat.id + " language:" + audioFormat.language + " hz:" + audioFormat.sampleRate + " ch:" + audioFormat.channelCount + getDecoderCountersBufferCountString(audioDecoderCounter) + ")";
        }
        else  ret = "no";
        return ret;
    }

    private static String getDecoderCountersBufferCountString(DecoderCounters counters) {
        if (counters == null) return "";

        // ensureUpdated brings the counters written on the playback thread up to date before they
        // are read.
        counters.ensureUpdated();
        return " sib:" + counters.skippedInputBufferCount +
                " sb:" + counters.skippedOutputBufferCount +
                " rb:" + counters.renderedOutputBufferCount +
                " db:" + counters.droppedBufferCount +
                " mcdb:" + counters.maxConsecutiveDroppedBufferCount +
                " dk:" + counters.droppedToKeyframeCount;
    }


    // get video stream factory
    private DataSource.Factory buildDataSourceFactory() {
        return GlobalVar.GlobalVars().app().buildDataSourceFactory();
    }

    @Override
    public void play( Channel.Stream stream, long seek, Channel channel){
        // The base class handles the stream first; the rest resets the per-stream state and loads
        // the new source.
        super.play(stream, seek, channel);
        // Clears the error shown with the same 3L code that onPlayerError uses.
        GlobalVar.GlobalVars().hideError(3L);
        action("pbLoading",1);
        long offset=0;
        checkTime = 0;
        nPatchTime = 0;
        mStream = stream;
        mChannel = channel;

        // The view layout is set for the new channel's aspect ratio before the source loads.
        playerProperty();
        Uri uri = Uri.parse(stream.url);

        action("loadTime", System.currentTimeMillis()+offset);

        // The previous source is stopped before a new one is prepared on the same player.
        player.stop();
        try {
            MediaSource mediaSource;
            Log.i(TAG, "Preview url:" + uri);

            DataSource.Factory dataFactory = buildDataSourceFactory();
            // Stream type id 1 uses the HLS source; any other type uses a progressive source whose
            // TS extractor accepts non-IDR keyframes.
            if ( Channel.Stream.streamType().getId() == 1 ){
                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataFactory);
                mediaSource =  factory.createMediaSource(uri);
                player.prepare(mediaSource);
            }
            else
            {
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);

                dataFactory = buildDataSourceFactory();

                mediaSource = new ProgressiveMediaSource
                        .Factory(dataFactory)
                        .setExtractorsFactory(extractorsFactory)
                        .createMediaSource(uri);

                player.prepare(mediaSource);
            }
            player.setPlayWhenReady(true);
        }
        catch (UnsatisfiedLinkError e){
            // Thrown when a native library is missing. The alert shows only when the "player_type"
            // preference is true, and the method returns before the channel and start time are
            // saved.
            boolean useNativePlayer = GlobalVar.GlobalVars().getPrefBoolean("player_type");
            if (useNativePlayer)
                WinTools.alert( getString(R.string.title_error),getString(R.string.error_init_play), (dialogInterface, i) ->
                action("showSettings", 0));
            return;
        }

        // save state channel in player for restart case
        GlobalVar.GlobalVars().setPrefInt("channel", channel.id);
        action("channel", channel.id);

        // A seek of 0 means live: startPlayback becomes now, and difTime only changes the logged
        // device time.
        if (seek == 0)
        {
            int difTime = GlobalVar.GlobalVars().getPrefInt( "timeError" );
            long currentTimeMillis = System.currentTimeMillis();
            startPlayback = currentTimeMillis ;

            Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format(currentTimeMillis)
                        +" second:" + currentTimeMillis + " || device: " +
                        TimeFunc.timeShort().format(currentTimeMillis + difTime * 1000L));

            action("search_guide", System.currentTimeMillis()+offset);
        }
        else {
            // A non-zero seek is in seconds and becomes ms; for example, 1 600 000 becomes 1 600
            // 000 000.
            startPlayback = seek*1000;
            action("search_guide", startPlayback);
        }
        // The position starts at the start time, and clearing startingPlayback lets updateTimer
        // send progress again.
        positionPlayback=startPlayback;
        Channel.startingPlayback = false;

        // Live playback passes startPlayback in seconds; archive playback passes offset, which is
        // 0 here.
        TNSCounter.call( (Channel.bPlaybackLive ? startPlayback : offset) / 1000, false );
    }


    @Override
    protected long getCurrentPosition() { return  ( player == null ) ? 0 : ( exoStart + player.getCurrentPosition()); }

    @Override
    protected void playState(){
        // Nothing is sent unless the requested state differs from the last one sent.
        if (isPlaying == isPlaying()) return;
        if ( isPlaying() ) { // PLAYING
            action("pbLoading",0);
            action("playState", PlayState.PLAYING.getText());
        }
        else { // PAUSED
            action("playState", PlayState.PAUSED.getText());
        }
        isPlaying = isPlaying();
    }

    // on change state command - need first for change show correct icon for play/pause
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Fires on every callback without de-duplication and ignores playbackState; since the
        // isPlaying field is not updated here, playState may send the same state again on the next
        // tick.
        if (playWhenReady) // PLAYING
        {
            action("pbLoading",0);
            action("playState", PlayState.PLAYING.getText());
        }
        else { // PAUSED
            action("playState", PlayState.PAUSED.getText());
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Only logs; loading changes do not affect the reported state.
        Log.i(TAG, "onLoadingChanged:" + isLoading );
    }


    @Override
    public void onPlayerError(final ExoPlaybackException e) {

        // The position is captured before any reporting, for the log line.
        long position = positionPlayback;

        String text = "";
        e.printStackTrace();
        Log.i(TAG, "error playback live:" + Channel.bPlaybackLive + " positionPlayback:" + position + " StartTime:" + startPlayback);

        // The user-facing message is posted only while the fragment is attached, since getString
        // needs a context.
        if ( getContext() != null ){
            text = getString(R.string.error_playback_video_stream);
            GlobalVar.GlobalVars().error( new ag.a24h.api.Message(new ag.a24h.api.Message.Error( text )), 3L);
        }

        // Only source and remote errors reach metrics and Sentry; all error types go on to the
        // delayed error() call.
        if ( e.type == ExoPlaybackException.TYPE_SOURCE || e.type == ExoPlaybackException.TYPE_REMOTE ) {
            if (Channel.current != null) {
                // The key joins the mode and stream type, for example "playback_error_arh_" + key
                // + "_ex" + type.
                String event = "playback_error_" + (Channel.bPlaybackLive ? "live" : "arh") + "_" + Channel.Stream.StreamType.current().key;
                // add in metric specify error type in key
                String event_ex = event + "_ex" + e.type;
                // check about previous registered message
                if ( !last_error.equals(event_ex) ) {
                    Metrics.event(event_ex, Channel.current.id );
                    if (mStream != null && mStream.url != null ) Sentry.getContext().addTag("stream", mStream.url );
                    Sentry.getContext().addTag("playback_error_type", String.valueOf( e.type ));
                    if ( Channel.current != null ) Sentry.getContext().addTag("playback_channel_id", String.valueOf( Channel.current.id));
                    Sentry.getContext().addTag("playback_type", Channel.bPlaybackLive ? "live" : "arh");

                    URL url;
                    try {
                        // An HLS stream tags host:port, and java.net.URL gives -1 as the port when
                        // the URL has none; other streams tag the first path segment instead.
                        url = new URL(mStream.url);
                        // set domain
                        if ( Channel.Stream.StreamType.current().getId() == 1 )
                            Sentry.getContext().addTag("stream_domain", url.getHost() + ":" + url.getPort());
                        else {
                            Uri uri = Uri.parse(mStream.url);
                            if (uri.getPathSegments().size() > 0)
                                Sentry.getContext().addTag("stream_domain", uri.getPathSegments().get(0));
                        }
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                    Sentry.getContext().recordBreadcrumb(new BreadcrumbBuilder().setMessage("event:" + event_ex).build());
                    Sentry.capture(e);
                }
                // Updated even when nothing was sent, so only a change of key triggers the next
                // report.
                last_error = event_ex;
            }
        }

        // report the error after a delay
        Handler mHideHandler = new Handler( );
        // error() runs about 1010 ms after the failure: 1000 ms here plus the inner 10 ms post.
        mHideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        Log.i(TAG, "ERROR");
                        new Handler( ).postDelayed(() -> {
                            error(); // stop and show with new position
                        }, 10);
                        mHideHandler.removeCallbacks(this);
                }
            }, 1000 );
    }

    @Override
    public void onPositionDiscontinuity(int reason) { }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        // current period may be outside the new timeline
        if(player.getCurrentPeriodIndex() >= timeline.getPeriodCount())
        {
            exoStart = 0;
            return;
        }

        // offset of the current period inside the window
        exoStart = -timeline.getPeriod( player.getCurrentPeriodIndex(), new Timeline.Period() ).getPositionInWindowMs();
    }


    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        // Skipped while detached, because getResources needs the activity.
        if ( getActivity() == null ) return;
        Log.i(TAG, "Video: group:" + trackGroups.length + " track selector:" + trackSelections.length );
        // The audio list is cleared on every call, even when the early return below leaves it
        // empty.
        PlaybackOptions.audioTracks.clear();

        // With no saved bitrate, the target defaults to 10 000 000.
        int saveBitrate = GlobalVar.GlobalVars().getPrefInt("bitrate", 10000000);
        Log.i(TAG, "Video: saveBitrate: " + saveBitrate);


        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        Resources resources = getResources();
        final TrackNameProvider trackNameProvider = new DefaultTrackNameProvider(resources);

        if (mappedTrackInfo == null) {
            return;
        }

        DefaultTrackSelector.ParametersBuilder parametersBuilder =
                trackSelector.buildUponParameters();
        int pre = -1;
        int bitrateDiff = 10000000;
        boolean findPre = false;

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
            if ( trackGroupArray.length == 0 )
                continue;

            // Only audio and video renderers are handled; text and other renderer types are
            // skipped.
            switch (player.getRendererType(i)) {
                case C.TRACK_TYPE_AUDIO:
                    StringBuilder audio_debug = new StringBuilder();
                    int findAudio = 0;
                    for (int j = 0; j < trackGroupArray.length; j++) { // groups of the renderer
                        TrackGroup trackGroup = trackGroupArray.get(j);
                        for (int k = 0; k < trackGroup.length; k++) { // tracks in the group
                            Format trackFormat = trackGroup.getFormat(k);
                            audio_debug.append("\n");
                            audio_debug.append(getAudioString(trackFormat));
                            findAudio++;

                            try {
                                String track_name = trackNameProvider.getTrackName(trackGroup.getFormat(k));
                                // Only the text before the first comma is kept, so "A, B" becomes
                                // "A".
                                if(track_name.contains(","))
                                    track_name = track_name.substring(0, track_name.indexOf(","));
                                // Each track gets a 1-based index plus its renderer, group and
                                // track position, the same fields play_language uses to build its
                                // override.
                                PlaybackOptions.audioTracks.add(new Track(PlaybackOptions.audioTracks.size() + 1, track_name,
                                        i, j, k, trackFormat.language, C.TRACK_TYPE_AUDIO, trackFormat ));
                            }
                            catch (Resources.NotFoundException e){
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.i(TAG, "All Audio:" + findAudio + audio_debug + " url:" + mStream.url);
                    break;

                case C.TRACK_TYPE_VIDEO:
                {
                    for (int j = 0; j < trackGroupArray.length; j++ ) {
                        TrackGroup trackGroup = trackGroupArray.get(j);
                        int[] tracks = new int[trackGroup.length];

                        // Only groups with at least two tracks get an override; single-track
                        // groups are left to the adaptive selector. pre and bitrateDiff are set
                        // once per call, so they carry across groups and renderers, while findPre
                        // is cleared for each group. A
                        // later group only moves the choice if it comes closer than the best
                        // difference so far.
                        if (trackGroup.length>=2) {
                            findPre = false;
                            // choose the track closest to the saved bitrate
                            for (int k = 0; k < trackGroup.length; k++) {
                                Format trackFormat = trackGroup.getFormat(k);
                                // A strict less-than keeps the earlier track on ties. Example:
                                // bitrates [1M, 3M, 6M] with a saved 2.5M give differences 1.5M,
                                // 0.5M and 3.5M, so pre = 1.
                                if (Math.abs(trackFormat.bitrate - saveBitrate) < bitrateDiff ) {
                                    Log.i(TAG, "Video: set bitrate: " + trackFormat.bitrate);
                                    bitrateDiff = Math.abs(trackFormat.bitrate - saveBitrate);
                                    findPre = true;

                                    // The video renderer is re-enabled whenever a closer track is
                                    // found.
                                    parametersBuilder.setRendererDisabled(i, false);
                                    pre = k;
                                    tracks[0] = k;
                                }
                            }

                            if (findPre) {
                                int setTrack = 1;
                                // The remaining tracks fill slots 1 onward in group order, so the
                                // example gives tracks = [1, 0, 2], and the override covers every
                                // track of the group.
                                for (int k = 0; k < trackGroup.length; k++) {
                                    if (pre != k) {
                                        Format trackFormat = trackGroup.getFormat(k);
                                        Log.i(TAG, "Video: add: " + trackFormat.bitrate + " index: " + setTrack);
                                        tracks[setTrack++] = k;
                                    }
                                }

                                DefaultTrackSelector.SelectionOverride selectionOverride =
                                        new DefaultTrackSelector.SelectionOverride(j, tracks);
                                parametersBuilder.setSelectionOverride(i, trackGroupArray, selectionOverride);
                                // Parameters are applied per matching group, so a later group can
                                // replace an earlier group's override on the same renderer.
                                trackSelector.setParameters(parametersBuilder);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

    @Override
    public void onSeekProcessed() { }

}
