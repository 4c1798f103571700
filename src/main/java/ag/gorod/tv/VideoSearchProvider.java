/*
 * Content provider that answers system search-suggestion queries. URIs on the authority
 * "ag.a24h.gp" are matched to integer codes. For a suggestion URI, the first selection argument
 * goes to Api.searchDirect, Gson parses the JSON reply into SearchResult objects, and convert
 * turns them into a MatrixCursor in the search-suggestion column format. Other URIs are rejected
 * by query, and insert, update and delete store nothing.
 */
package ag.gorod.tv;

import ag.a24h.api.Api;
import ag.a24h.api.models.SearchResult;
import ag.common.tools.WinTools;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

public class VideoSearchProvider extends ContentProvider {



    // The URI Matcher used by this content provider.
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Codes returned by sUriMatcher; query serves only SEARCH_SUGGEST, and getType maps the rest
     * to MIME types.
     */
    private static final int VIDEO = 1;
    private static final int VIDEO_WITH_CATEGORY = 2;
    private static final int SEARCH_SUGGEST = 3;
    private static final int REFRESH_SHORTCUT = 4;
    private static final int PROGRAM_WITH_ID = 5;

    /**
     * Both the bare suggestion path and the path with a trailing segment map to SEARCH_SUGGEST;
     * query reads the search text only from selectionArgs, never from that segment.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI("ag.a24h.gp", VideoContract.PATH_VIDEO, VIDEO);
        Log.i("SEARCH uri", "ag.a24h.gp>" + VideoContract.PATH_VIDEO);

        matcher.addURI("ag.a24h.gp", VideoContract.PATH_VIDEO + "/*", VIDEO_WITH_CATEGORY);
        Log.i("SEARCH uri", "ag.a24h.gp>" + VideoContract.PATH_VIDEO + "/*");
        matcher.addURI("ag.a24h.gp", VideoContract.PATH_PROGRAM + "/*", PROGRAM_WITH_ID);
        Log.i("SEARCH uri", "ag.a24h.gp>" + VideoContract.PATH_PROGRAM + "/*");

        matcher.addURI("ag.a24h.gp", "search/" + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);

        Log.i("SEARCH uri", "ag.a24h.gp>" + SearchManager.SUGGEST_URI_PATH_QUERY);

        matcher.addURI("ag.a24h.gp", "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);

        Log.i("SEARCH uri", "ag.a24h.gp>" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*");

        return matcher;
    }


    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
       Log.i("SEARCH", uri.toString() + " SEARCH_SUGGEST:" + SEARCH_SUGGEST);
        // VIDEO, VIDEO_WITH_CATEGORY and PROGRAM_WITH_ID are matched, but query still throws for
        // them.
        switch (sUriMatcher.match(uri)) {


            case SEARCH_SUGGEST: {
                String query;
                // With no selection arguments the search runs with an empty string.
                if (selectionArgs != null && selectionArgs.length > 0) {
                    query = selectionArgs[0];
                } else {
                    query = "";
                }


                if(selectionArgs!=null) {
                    Log.i("SEARCH", "row:" + query + " args" + selectionArgs.length);
                }
                WinTools.setContext(getContext());

                String res = Api.searchDirect(query);

                // The reply must be a JSON array of SearchResult objects.
                SearchResult[] searchResults = new Gson().fromJson(res, SearchResult[].class);
                return convert(searchResults);
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Each result adds up to two rows, one for its program and one for its video, in the column
     * order declared here. A program with id 42 gives ["42", name, cover image, description,
     * "program/42", "42", 1080, 810].
     */
    private static Cursor convert(@NonNull SearchResult[] searchResult) {
        // Results use the search suggestions format
        // {@link SearchManager#SUGGEST_COLUMN_FORMAT}.
        MatrixCursor cursor = new MatrixCursor(new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH,
                SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT,
        });

        for (SearchResult sr : searchResult) {
            if (sr.program != null) {
                cursor.addRow(new Object[] {
                        String.valueOf(sr.program.getId()),
                    sr.program.name,
                    sr.program.getImage("cover"),
                    sr.program.description,
                        "program/" + sr.program.getId(),
                    String.valueOf(sr.program.getId()),
                    1080,
                    810
            });
            }
            if (sr.video != null) {
                // Video rows use the "poster" image where program rows use "cover"; the data id is
                // prefixed with "video/".
                cursor.addRow(new Object[] {
                        String.valueOf(sr.video.getId()),
                        sr.video.name,
                        sr.video.getImage("poster"),
                        sr.video.description,
                        "video/" + sr.video.getId(),
                        String.valueOf(sr.video.getId()),
                        1080,
                        810
                });
            }
        }

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        final int match = sUriMatcher.match(uri);

        // Program URIs report the same directory type as video URIs.
        switch (match) {
            case VIDEO:
            case VIDEO_WITH_CATEGORY:
                return VideoContract.VideoEntry.CONTENT_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            case PROGRAM_WITH_ID:
                return VideoContract.VideoEntry.CONTENT_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Nothing is stored; an empty Uri is returned.
        return Uri.parse("");
    }


    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted
        int rowsDeleted = 0;

        // A selection is required.
        if (selection == null) {
            // Without a selection this throws; with one it returns 0 and deletes nothing.
            throw new UnsupportedOperationException("Cannot delete without selection specified.");
        }


        return rowsDeleted;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
       return super.bulkInsert(uri, values);
    }

    @Override
    public boolean onCreate() {
        // No setup is needed here, since the matcher is built when the class loads.
        return true;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated; the count is always 0.
        return 0;
    }

}
