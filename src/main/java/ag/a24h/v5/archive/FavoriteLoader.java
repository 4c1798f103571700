/*
 * Takes the result of a favorite toggle for the video detail screen. A loaded video replaces the
 * activity's current one and refreshes its favorite icon, and an error is only logged with its
 * code.
 */
package ag.a24h.v5.archive;

import ag.a24h.api.Message;
import ag.a24h.api.models.Video;

import android.util.Log;

class FavoriteLoader implements Video.LoaderOne {

    final SingleActivity activity;

    FavoriteLoader(SingleActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onLoad(Video nVideo) {
        activity.nCurrentVideo = nVideo;
        activity.updateView();
    }

    @Override
    public void onError(int code, Message message) {
        Log.i( SingleActivity.TAG, "Favorite:" + code);
    }


}
