/*
 * Plays one ad media file in an ExoPlayer instance inside a fragment and reports playback through
 * the inherited action(name, position) call. onCreateView builds the player in initVideo and then
 * starts it in play(). After that, the "update_timer_action" event drives updateTimer, which
 * reports duration, progress and completion. The AdComplete flag is shared by updateTimer,
 * onPlayerStateChanged and stop, so "ad_complete" goes out at most once per play() call, and
 * play() resets it. The player-touching methods here check for null, so after releasePlayer they
 * do nothing or report position 0.
 */
package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.advertising.models.XMLVastModels;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;

public class AdVideoFragment extends AdPlayerFragment implements Player.EventListener {
    protected static final String TAG = AdVideoFragment.class.getSimpleName();
    private PlayerView mVideo;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;

    /**
     * True once "ad_complete" has been sent or stop() was called; only play() sets it back to
     * false.
     */
    private boolean AdComplete = false;
    /**
     * Last position sent as "ad_progress". The value -1 can never equal a real position, so the
     * first playing tick is reported.
     */
    private long positionPlayback = -1;
    /**
     * Last duration sent as "ad_duration". It stays at or below zero until the player knows the
     * media length.
     */
    private long duration = 0;

    /**
     * Puts the media file, the quick-packet products and the disable flag into the fragment
     * arguments, which Android keeps when it recreates the fragment.
     */
    public static AdVideoFragment newInstance(XMLVastModels.MediaFile mediaFile, Channel.QuickPackets [] products, boolean allowDisable) {
        AdVideoFragment fragment = new AdVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ad_url", mediaFile);
        bundle.putSerializable("ad_quick_packets", products);
        bundle.putBoolean("allowDisable", allowDisable);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_ad_video, container, false);
        // initVideo must run before play(), because play() returns early while player is null.
        init();
        initVideo();
        play();
        initControls();
        return mMainView;
    }

    private void initVideo() {
        Context context = getContext();
        // Without a context no player is built, so the play() call that follows does nothing.
        if(context == null)
            return;

        mVideo = (PlayerView) mMainView.findViewById(R.id.Video);

        // Keeps the video surface out of focus navigation, so remote-control focus moves between
        // the fragment's own controls.
        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);
        // 1. Create a default TrackSelector
        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(getContext()).build();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(getActivity(), videoTrackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);

		DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
		// Renderers from bundled decoder extensions are chosen over the platform decoders when
		// both can handle a track.
		renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        // 3. Create the player
        player = new SimpleExoPlayer.Builder(getContext(), renderersFactory).build();
        // The built-in ExoPlayer controls are hidden; this fragment supplies its own.
        mVideo.setUseController(false);
        // Bind the player to the view.
        mVideo.setPlayer(player);

        // Routes state changes and errors to onPlayerStateChanged and onPlayerError below.
        player.addListener(this);
    }

    @Override
    public void setAllowDisable(boolean allow) {
        super.setAllowDisable(allow);
        if(allow)
            initControls();
        else disableControls();
    }

    @Override
    protected void clickTime() {
        // Reports the click with the current content position in milliseconds.
        if(player != null)
            action("ad_click", player.getContentPosition());
    }

    @Override
    protected void clickPayment() {
        if(player != null)
            action("ad_payment", player.getContentPosition());
    }

    @Override
    protected void onEvent(String eventName, long position, Intent data) {
        super.onEvent(eventName, position, data);
        switch (eventName){
            case "update_timer_action":
                updateTimer();
                break;
            case "ad_skip_coll_start":
                // Sends position 0 when the player has already been released.
                action("ad_skip_coll", player == null? 0: player.getContentPosition());
                break;
            case "adv_finish":
                Log.i(TAG, eventName);
                // After this, every player-based method here is a no-op until a new player is
                // built.
                releasePlayer();
                break;
        }
    }

    protected boolean isPlaying() {
        if(player == null)
            return false;
        // Buffering counts as playing, because only playWhenReady and the ended state are checked.
        return player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
    }

    protected void updateTimer() {
        if (player == null)
            return;
        if(player.getPlaybackState() == Player.STATE_ENDED)
            return;
        // ExoPlayer returns a negative unset value while the length is unknown, so this branch
        // re-sends "ad_duration" on each tick until a real length arrives, and again if the length
        // changes.
        if(duration <= 0 || duration != player.getDuration()) {
            duration = player.getDuration();
            action("ad_duration", duration);
        }
        if(isPlaying()) {
            long position = player.getCurrentPosition();
            if(position != positionPlayback) {
                action("ad_progress", position);
                positionPlayback = position;
                // With a 30000 ms duration, a position of 29500 triggers completion and 28999 does
                // not; the one-second margin catches the end even when ticks skip the last frames.
                if(player.getDuration() > 0 && position >= player.getDuration() - 1000 && !AdComplete) {
                    AdComplete = true;
                    action("ad_complete", position);
                }
            }
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Backup for when playback ends before updateTimer saw the last second; it reports
        // position 0.
        if (playbackState == Player.STATE_ENDED && !AdComplete) {
            AdComplete = true;
            action("ad_complete", 0);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only reports the error; the player is not stopped or released here.
        action("ad_error", 0);
    }

    @Override
    void resume() {
        if (player != null)
            player.setPlayWhenReady(true);
    }

    @Override
    void pause() {
        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    void stop() {
        // Marks the ad complete, so neither completion path sends "ad_complete" after a stop.
        AdComplete = true;
        if(player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    public void onDetach() {
        // The player is released before the base class detaches, while the fragment still holds
        // it.
        releasePlayer();
        super.onDetach();
    }

    private void releasePlayer() {
        Log.i(TAG, "releasePlayer");
        if (player != null) {
            player.release();
            // Nulling the player makes a second releasePlayer call harmless.
            player = null;
            trackSelector = null;
        }
    }

    private DataSource.Factory buildDataSourceFactory() {
        return GlobalVar.GlobalVars().app().buildDataSourceFactory();
    }

    /**
     * Whether the payment control had focus, so play() can give it focus again after initControls
     * moves it.
     */
    private boolean paymentFocused;

    @Override
    public void play(XMLVastModels.MediaFile mediaFile) {
        // Read before the base class's initControls moves the focus to time_view.
        paymentFocused = mMainView != null && mMainView.findViewById(R.id.payment).isFocused();
        super.play(mediaFile);
    }

    @Override
    void play() {
        if (getActivity() == null) {
            return;
        }
        if (player == null) {
            return;
        }

        // OR-ed with the earlier value, so focus read in play(mediaFile) is kept even after
        // initControls has moved it.
        paymentFocused = paymentFocused || mMainView.findViewById(R.id.payment).isFocused();
        initControls();

        // A new media file may report completion again.
        AdComplete = false;

        GlobalVar.GlobalVars().setActivity(getActivity());

        Uri mediaUri = Uri.parse(mediaFile.getValue());

        DataSource.Factory dataSourceFactory = buildDataSourceFactory();

        // The file is loaded as a single progressive download, not as an adaptive stream.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaUri);

        player.prepare(mediaSource);
        // prepare must come first, so that playback starts with the new source in place.
        player.setPlayWhenReady(true);

        showQuickPackets();
        // Gives focus back to payment if it held focus before; otherwise focus goes to time_view.
        if(paymentFocused)
            mMainView.findViewById(R.id.payment).requestFocus();
        else mMainView.findViewById(R.id.time_view).requestFocus();
    }
}
