// Stand-in for androidx.tvprovider's Channel (the library is not served): a row of the platform's
// TvContract.Channels table, built from values or read back from a cursor.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract.Channels;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Channel {
    /** Columns the provider owns: kept when read from a cursor, never written back by the app. */
    private static final String[] PROVIDER_COLUMNS = {
            BaseColumns._ID, Channels.COLUMN_PACKAGE_NAME, Channels.COLUMN_BROWSABLE, Channels.COLUMN_LOCKED};

    private final ContentValues mValues;

    private Channel(ContentValues values) {
        mValues = values;
    }

    public long getId() {
        Long id = mValues.getAsLong(BaseColumns._ID);
        return id == null ? -1 : id;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(mValues);
        for (String column : PROVIDER_COLUMNS) values.remove(column);
        return values;
    }

    /** Reads every column of the cursor's current row. */
    public static Channel fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        // Unlike the library, which reads only the columns it knows and skips null ones, this
        // copies every column of the row, null ones as explicit nulls, so columns the library
        // would drop come back through toContentValues.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL: values.putNull(name); break;
                case Cursor.FIELD_TYPE_INTEGER: values.put(name, cursor.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: values.put(name, cursor.getDouble(i)); break;
                case Cursor.FIELD_TYPE_BLOB: values.put(name, cursor.getBlob(i)); break;
                default: values.put(name, cursor.getString(i));
            }
        }
        return new Channel(values);
    }

    public static final class Builder {
        private final ContentValues mValues;

        public Builder() {
            mValues = new ContentValues();
        }

        public Builder(Channel other) {
            mValues = new ContentValues(other.mValues);
        }

        public Builder setType(String type) { mValues.put(Channels.COLUMN_TYPE, type); return this; }
        public Builder setDisplayName(String displayName) { mValues.put(Channels.COLUMN_DISPLAY_NAME, displayName); return this; }
        public Builder setAppLinkIntentUri(Uri uri) { mValues.put(Channels.COLUMN_APP_LINK_INTENT_URI, uri == null ? null : uri.toString()); return this; }
        public Builder setAppLinkIntent(Intent intent) { mValues.put(Channels.COLUMN_APP_LINK_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME)); return this; }

        public Channel build() {
            return new Channel(new ContentValues(mValues));
        }
    }
}
