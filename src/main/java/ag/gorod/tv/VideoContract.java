/*
 * Holds the path names that VideoSearchProvider registers and the directory MIME type, built from
 * the authority and the video path, that it reports for video and program URIs.
 */
package ag.gorod.tv;

import android.content.ContentResolver;
import android.provider.BaseColumns;

/**
 * Defines content paths and types for Videos.
 */
final class VideoContract {

    private static final String CONTENT_AUTHORITY = "ag.gorod.tv";
    static  final String PATH_VIDEO = "video";
    static  final String PATH_PROGRAM = "program";

    static final class VideoEntry implements BaseColumns {
        static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "." + PATH_VIDEO;
    }

}
