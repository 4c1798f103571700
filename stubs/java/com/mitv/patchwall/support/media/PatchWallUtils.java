// Stand-in for the Xiaomi PatchWall launcher's PatchWallUtils (a device library, not served). The
// launcher's history store exists only on Xiaomi devices; here it is kept in memory for the
// process, keyed by media id, with the same exist / insert / update / delete-all calls.
package com.mitv.patchwall.support.media;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class PatchWallUtils {
    private static final String TAG = "PatchWallUtils";
    private static final Uri HISTORY_URI = Uri.parse("content://patchwall.history.standin/history");
    private static final Map<String, HistoryVideo> history = new LinkedHashMap<>();

    public static synchronized boolean existHistoryVideo(Context context, String mediaId) {
        return history.containsKey(mediaId);
    }

    public static synchronized Uri insertHistoryVideo(Context context, HistoryVideo video) {
        history.put(video.mediaId, video);
        Log.i(TAG, "insert " + video.mediaId + " pos:" + video.position);
        return Uri.withAppendedPath(HISTORY_URI, video.mediaId);
    }

    /** Returns the number of entries changed (0 when the media id is not in the history). */
    public static synchronized int updateHistoryVideo(Context context, HistoryVideo video) {
        if (!history.containsKey(video.mediaId)) return 0;
        history.put(video.mediaId, video);
        Log.i(TAG, "update " + video.mediaId + " pos:" + video.position);
        return 1;
    }

    public static synchronized int deleteAllHistoryVideos(Context context) {
        int count = history.size();
        history.clear();
        return count;
    }
}
