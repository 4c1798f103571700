// Stand-in for androidx.tvprovider's WatchNextProgram (the library is not served): a row of the
// platform's TvContract.WatchNextPrograms table, built from the values the app sets.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * As with PreviewProgram, there are no getters or fromCursor here, unlike the library; the values
 * set on the Builder come back only as a copy from toContentValues.
 */
public final class WatchNextProgram {
    private final ContentValues mValues;

    private WatchNextProgram(ContentValues values) {
        mValues = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(mValues);
    }

    public static final class Builder {
        private final ContentValues mValues = new ContentValues();

        public Builder setId(long id) { mValues.put(BaseColumns._ID, id); return this; }
        public Builder setType(int type) { mValues.put(WatchNextPrograms.COLUMN_TYPE, type); return this; }
        public Builder setTitle(String title) { mValues.put(WatchNextPrograms.COLUMN_TITLE, title); return this; }
        public Builder setDescription(String description) { mValues.put(WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, description); return this; }
        public Builder setPosterArtUri(Uri uri) { mValues.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString()); return this; }
        public Builder setPosterArtAspectRatio(int ratio) { mValues.put(WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio); return this; }
        public Builder setLastEngagementTimeUtcMillis(long time) { mValues.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, time); return this; }
        public Builder setContentId(String contentId) { mValues.put(WatchNextPrograms.COLUMN_CONTENT_ID, contentId); return this; }
        public Builder setInternalProviderId(String id) { mValues.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id); return this; }
        public Builder setIntent(Intent intent) { mValues.put(WatchNextPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME)); return this; }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(mValues));
        }
    }
}
