// Stand-in for androidx.tvprovider's PreviewProgram (the library is not served): a row of the
// platform's TvContract.PreviewPrograms table, built from the values the app sets.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only what the app sets and hands it out as a copy; the library's getters and fromCursor
 * are absent here, so a row can be read only through toContentValues.
 */
public final class PreviewProgram {
    private final ContentValues mValues;

    private PreviewProgram(ContentValues values) {
        mValues = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(mValues);
    }

    public static final class Builder {
        private final ContentValues mValues = new ContentValues();

        public Builder setId(long id) { mValues.put(BaseColumns._ID, id); return this; }
        public Builder setChannelId(long channelId) { mValues.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId); return this; }
        public Builder setType(int type) { mValues.put(PreviewPrograms.COLUMN_TYPE, type); return this; }
        public Builder setTitle(String title) { mValues.put(PreviewPrograms.COLUMN_TITLE, title); return this; }
        public Builder setDescription(String description) { mValues.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description); return this; }
        public Builder setLongDescription(String description) { mValues.put(PreviewPrograms.COLUMN_LONG_DESCRIPTION, description); return this; }
        public Builder setEpisodeNumber(int episodeNumber) { mValues.put(PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(episodeNumber)); return this; }
        public Builder setPosterArtUri(Uri uri) { mValues.put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString()); return this; }
        public Builder setPosterArtAspectRatio(int ratio) { mValues.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio); return this; }
        public Builder setLogoUri(Uri uri) { mValues.put(PreviewPrograms.COLUMN_LOGO_URI, uri == null ? null : uri.toString()); return this; }
        public Builder setPreviewVideoUri(Uri uri) { mValues.put(PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI, uri == null ? null : uri.toString()); return this; }
        public Builder setWeight(int weight) { mValues.put(PreviewPrograms.COLUMN_WEIGHT, weight); return this; }
        public Builder setContentId(String contentId) { mValues.put(PreviewPrograms.COLUMN_CONTENT_ID, contentId); return this; }
        public Builder setInternalProviderId(String id) { mValues.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id); return this; }
        public Builder setIntent(Intent intent) { mValues.put(PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME)); return this; }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(mValues));
        }
    }
}
