/*
 * Plays VOD streams with the platform VideoView, filling in the base player's abstract hooks. init
 * wires the view's listeners. Info events drive the spinner and play state, and errors retry by
 * seeking after one second. Completion saves history and raises finish, and preparation adds
 * letterbox or pillarbox margins inside a 1280x720 frame. play and playUrl restart the view with a
 * new URI, and the seek helpers step through the duration field in 5% marks.
 */
package ag.a24h.v4.vod;

import ag.a24h.R;
import ag.a24h.common.PlayState;
import ag.common.tools.GlobalVar;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

public class VodPlayerFragment extends VodPlayerBase implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
    static final String TAG = VodPlayerFragment.class.getSimpleName();
    private VideoView mVideo;

    public VodPlayerFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_vod_player, container, false);
        mVideo = (VideoView) mMainView.findViewById(R.id.Video);
        pbLoading = (ProgressBar) mMainView.findViewById(R.id.pbLoading);
        // Focus landing on the video view asks for the player controls to be shown.
        mVideo.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) action("showPlayerControls", 0);
        });
        init();
        return mMainView;
    }

    @Override
    protected boolean isPlaying() {
        if (mVideo == null)
            return false;
        return mVideo.isPlaying();
    }

    @Override
    protected long getDuration() {
        if (mVideo == null)
            return 0;
        return mVideo.getDuration();
    }

    @Override
    protected long getCurrentPosition() {
        if (mVideo == null)
            return 0;
        return mVideo.getCurrentPosition();
    }

    @Override
    protected void init() {
        super.init();
        // setOnInfoListener is missing on older platform versions; there the error is printed, and
        // the info callbacks that drive the spinner never arrive.
        try {
            mVideo.setOnInfoListener(this);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

        mVideo.setOnErrorListener(this);
        mVideo.setOnCompletionListener(mp -> {
            // On completion, the duration in seconds is written to the stream history through
            // VodHistoryLoader, which only logs the reply, and then finish is raised.
            stream.patch(duration / 1000, new VodHistoryLoader(this));
            action("finish", 0);
        });
        mVideo.setOnPreparedListener(player -> {
            float videoHeight = player.getVideoHeight();
            float videoWidth = player.getVideoWidth();
            for (MediaPlayer.TrackInfo track : player.getTrackInfo())
                Log.i(TAG, "TrackInfo:" + track.getTrackType() + "  info: " + track);

            RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();
            // With a zero height the aspect ratio cannot be computed, so the layout is left
            // unchanged.
            if (videoHeight == 0)
                return;

            float aspect = videoWidth / videoHeight;
            // Wider than 1.8: vertical margins fit the width to 1280. For 1920x800, 1280 * 800 /
            // 1920 rounds to 533, (720 - 533) / 2 is 93 before scaling, and resize reports 2400.
            if (aspect > 1.8f) {
                int margin = GlobalVar.scaleVal((720 - Math.round(1280 * videoHeight / videoWidth)) / 2);
                par.setMargins(0, margin, 0, margin);
                action("resize", Math.round(1000 * videoWidth / videoHeight));
            } else if (aspect < 1.6f) {
                int margin = GlobalVar.scaleVal((1280 - Math.round(720 * videoWidth / videoHeight)) / 2);
                Log.i(TAG, "margin:" + margin);
                par.setMargins(margin, 0, margin, 0);
                action("resize", Math.round(1000 * videoWidth / videoHeight));
            } else {
                // Ratios from 1.6 to 1.8, such as 16:9 at 1.78, fill the frame and report a fixed
                // 1600.
                par.setMargins(0, 0, 0, 0);
                action("resize", 1600);
            }
        });
        super.init();
    }

    @Override
    public void play(final String url) {
        setStartPlayback(0);
        action("playState", PlayState.PAUSED.getText());

        Log.i(TAG, "play:" + url);

        pbLoading.setVisibility(View.VISIBLE);
        Uri uri = Uri.parse(url);
        mVideo.stopPlayback();
        mVideo.setVideoURI(uri);
        mVideo.start();
        // Clearing duration makes rewind and forward do nothing until it is set again.
        duration = 0;
    }

    @Override
    public void seekTo(long seek) {
        // VideoView takes milliseconds as an int, so the long is narrowed.
        mVideo.seekTo((int) seek);
    }

    @Override
    protected void playUrl(String url) {
        Uri uri = Uri.parse(url);
        mVideo.stopPlayback();
        mVideo.setVideoURI(uri);
        mVideo.start();
    }

    /**
     * Same 5% stepping as the ExoPlayer fragment, but it reads the VideoView's own position: the
     * target is the mark below the position minus half a step, clamped at zero.
     */
    @Override
    protected void rewind() {
        if (duration == 0) return;
        // вычесление целого значения
        int rew = Math.round(duration / 20);
        int pos = Math.round((getStartPlayback() + mVideo.getCurrentPosition() - rew/2) / rew)*rew;
        seek((pos < 0) ? 0: pos);
    }

    @Override
    protected void forward() {
        // Steps to the next 5% mark; a target beyond the view's own duration becomes one second
        // before that duration.
        if (duration == 0) return;
        // вычесление целого значения
        int rew = Math.round(duration / 20);
        long pos = getStartPlayback() + mVideo.getCurrentPosition();
        int pos20 = Math.round((pos + rew) / rew) * rew;
        seek((pos20 > mVideo.getDuration()) ? (mVideo.getDuration() - 1000) : pos20);
    }

    //listener
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            // Rendering start and buffering end both mean frames are showing, so the spinner is
            // hidden and playing is reported; returning true marks the event as handled.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                pbLoading.setVisibility(View.GONE);
                action("playState", PlayState.PLAYING.getText());
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                pbLoading.setVisibility(View.VISIBLE);
                action("playState", PlayState.BUFFERING.getText());
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void VideoPause() {
        mVideo.pause();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // MEDIA_ERROR_SERVER_DIED gets no toast but still gets the delayed retry.
        if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            Toast.makeText(getContext(), getString(R.string.error_play_vod), Toast.LENGTH_SHORT).show();
        Handler mHideHandler = new Handler();
        mHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                seek(mVideo.getCurrentPosition() + getStartPlayback());
                mHideHandler.removeCallbacks(this);
            }
        }, 1000);
        // Returning true marks the error as handled, so the view does not fall back to its own
        // error handling or call the completion listener that raises finish.
        return true;
    }

    @Override
    protected void VideoStart() {mVideo.start();}

    @Override
    protected void VideoStop() {mVideo.stopPlayback();}
}
