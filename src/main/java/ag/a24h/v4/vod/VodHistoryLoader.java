/*
 * Callback for a stream history request that only logs the result: the saved position in seconds
 * when the stream and its history are present, otherwise the error code.
 */
package ag.a24h.v4.vod;

import ag.a24h.api.Message;
import ag.a24h.api.models.Video;

import android.util.Log;

class VodHistoryLoader implements Video.Episode.Stream.LoaderOne {
    final VodPlayerFragment fragment;

    VodHistoryLoader(VodPlayerFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onLoad(Video.Episode.Stream obj) {
        if (obj != null && obj.history != null) {
            Log.i(VodPlayerFragment.TAG, "obj.history:" + obj.history.seconds);
        }
    }

    @Override
    public void onError(int code, Message error) {
        Log.i(VodPlayerFragment.TAG, "vod history error:" + code);
    }
}
