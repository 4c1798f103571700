/*
 * Base for the player fragments: it holds the current stream, channel and timing, and turns action
 * events into channel playBack requests or calls to player primitives that subclasses supply.
 * Times are kept in wall-clock ms, with startPlayback as the base and positionPlayback as the last
 * known absolute point, and playBack receives seconds, where 0 means live. A static Handler, fed
 * by the subclass's monitor, calls updateTimer on the static self. Each tick refreshes the play
 * state, sends progress, reports to TNSCounter and saves history about once per minute of
 * playback.
 */
package ag.a24h.v4.player;

import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.counters.TNSCounter;
import ag.service.PlaybackOptions;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

abstract public class VideoBase extends Base24hFragment {
    private static final String TAG = VideoBase.class.getSimpleName();

    /**
     * Must be set by the subclass before the first monitor message arrives, because the handler
     * dereferences it.
     */
    static VideoBase self;

    Channel.Stream mStream;
    Channel mChannel;
    /**
     * Player position, in seconds, at the last history save.
     */
    long nPatchTime;
    /**
     * Absolute position in ms, equal to startPlayback plus the player's position, and updated only
     * while playing.
     */
    long positionPlayback = 0;
    long startPlayback = 0;



    /*     Обновление таймера по сообщению монитора    */
    static final Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            self.updateTimer();
        }
    };

    void saveHistory() {
        if (mStream == null) return;
// patch
        final long next_position = getCurrentPosition();
        // Integer division truncates before the rounding, so 65,900 ms is saved as 65 s.
        nPatchTime = Math.round(next_position / 1000);
        mStream.patch(nPatchTime, new  Channel.Stream.LoaderOne() {
            @Override
            public void onLoad(Channel.Stream stream) {
                    Log.i(TAG, "history:" + stream.getId());
            }

            @Override
            public void onError(int code, ag.a24h.api.Message message) {
                Log.i(TAG, "vod history error:" + code);
            }
        });
    }

    void error() {
        long next_position = getCurrentPosition();
        // Turns the player position into an absolute time so that it can be compared with the
        // clock.
        next_position += startPlayback;
        Log.i(TAG, "error playback live: check " + (System.currentTimeMillis() - next_position) );
        // Archive playback at least 40 s behind now jumps 10 s ahead. For example, a base of
        // 1,000,000 and a position of 20,000 give 1,020,000; at a time of 1,070,000 the gap is
        // 50,000, so the request is 1,030,000 ms, which is 1030 s. Everything else goes live.
        if (!Channel.bPlaybackLive && (System.currentTimeMillis() -  next_position) >= 40000) {
            next_position += 10000;
            Log.i(TAG, "error playback live:" + next_position + " Start:" + (next_position - 10000)
                    + " time:" + TimeFunc.fullDate().format(next_position));
            action("progress", next_position);
            if (mChannel != null) mChannel.playBack(next_position/1000, Channel.bPlaybackGuideLive,true,false);
        } else if (mChannel != null) {
            Log.i(TAG, "error playback live:live" );
            mChannel.playBack(0, false, true, false);
        }
    }

    @Override
    protected void onEvent(String action, long position, Intent event) {
        super.onEvent(action, position, event);
        // This local shadows the field, and play stores the field again.
        Channel.Stream mStream;
        switch (action) {
            case "playUrl":
                // Проиграть URL переданный в obj
                mStream = (Channel.Stream) event.getSerializableExtra("obj");
                if (mStream != null) {
                    Log.i(TAG, "play_url: hls=" + mStream.hls +" udp=" + mStream.url);
                    long channel_id = GlobalVar.GlobalVars().getPrefInt("last_channel", 1);
                    play(mStream, position, DataMain.instance().get(channel_id));
                }
                break;
            case "restart":
                Log.i(TAG, "Restart!!!");
                // A position of 1 means restart and start playing.
                restart( (position == 1) );
                break;
            case "resume":
                action("pbLoading", 1);
                if (mChannel != null) {
                    long next_position = positionPlayback;
                    next_position = next_position/ 10000 * 10;
                    // When not in guide-live mode and less than 30 s have passed since start,
                    // playback goes live. Otherwise it resumes at the saved position rounded down
                    // to 10 s.
                    if (!Channel.bPlaybackGuideLive && (System.currentTimeMillis() - startPlayback)/1000 < 30 ) {
                        mChannel.playBack( 0, Channel.bPlaybackGuideLive, true, false);
                    } else {
                        mChannel.playBack(next_position, false, true, false);
                    }
                }
                break;
            case "togglePlay":
                // Нажата кнопка pause/play сделать действие
                if (mChannel == null) break;
                Log.i(TAG, "togglePlay:" + isPlaying() );
                if(isPlaying()) {
                    pauseVideo();
                } else {
                    // Если плей старый архив то рестарт
                    Log.i(TAG, "currentTimeMillis:" + (System.currentTimeMillis() - startPlayback )/1000);
                    // Channels with no archive days can only play live.
                    if ( mChannel.archived_days == 0) { // прямой эфир
                        mChannel.playBack(0, true, true, true);
                    } else if ((System.currentTimeMillis() - startPlayback )/1000 < 30) {
                        Log.i(TAG, "resume");
                        mChannel.playBack(System.currentTimeMillis()/1000 - 45, Channel.bPlaybackGuideLive,true,true);
                    } else {
                        Log.i(TAG, "restart");
                        long next_position = positionPlayback;
                        next_position = next_position/10000 * 10;
                        mChannel.playBack(next_position, Channel.bPlaybackGuideLive, true, true);
                    }
                }
                break;
            case "pause":
                // History is saved before pausing, so the paused position is recorded.
                saveHistory();
                Log.i(TAG, "Pause");
                pauseVideo();
                break;
            case "stopVideo":
                Log.i(TAG, "stopVideo");
                stopVideo();
                break;
            case "stopVideoPlayback":
                Log.i(TAG, "stopVideo");
                stopVideoPlayback();
                break;
            case "stop":
                Log.i(TAG, "Stop");
                stopVideo();
                break;
            case "rewind":
                long next_position = positionPlayback;
                // The position is rounded down to 10 s, then moved back by 300 s. For example,
                // 1,000,000 ms gives 1000 - 300 = 700 s. Forward adds 300 s in the same way.
                next_position = next_position/10000 * 10 - 5*60;
                mChannel.playBack(next_position, false, true, /*start_playing*/ false);
                break;

            case "forward":
                long next_position2 = positionPlayback;
                next_position2 = next_position2/10000 * 10 + 5*60;
                mChannel.playBack(next_position2, false, true, /*start_playing*/ false);
                break;

            case "startTime":
                break;
            default:
                break;
        }
    }

    protected abstract void stopVideo();
    protected abstract void stopVideoPlayback();
    protected abstract void pauseVideo();
    protected abstract void playState();
    protected abstract long getCurrentPosition();
    protected abstract boolean isPlaying();
    protected abstract void restart(boolean start_playing);
    /**
     * Subclasses call this first, so the previous stream's audio tracks are cleared before the new
     * one starts.
     */
    void play(Channel.Stream mStream, long start_time, Channel mChannel) {
        PlaybackOptions.audioTracks.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    void updateTimer() {
        playState();
        if (isPlaying()) {
            long next_position = getCurrentPosition();
            next_position += startPlayback;
            // Progress goes out only when the position moved and no channel switch is in progress,
            // and the position is stored either way.
            if (next_position != positionPlayback) {
                if (!Channel.startingPlayback)
                    action("progress", next_position);
                positionPlayback = next_position;
            }

            // Live reports absolute seconds, and archive reports seconds since the stream's start.
            next_position = Channel.bPlaybackLive ? next_position : next_position - startPlayback;
            TNSCounter.call( next_position / 1000 );

            // Если прошло более минуты
            if (getCurrentPosition() - nPatchTime * 1000> 60000)
                saveHistory();
        }
    }

}
