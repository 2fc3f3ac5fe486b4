/*
 * Stand-in for androidx.tvprovider.media.tv.Channel of androidx.tvprovider:tvprovider, which no
 * registry here serves. Real: a channel row of the TV provider held as ContentValues under the
 * TvContract column names; read from a Cursor or written with toContentValues().
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.tvprovider.media.tv.TvContractCompat.Channels;

public final class Channel {

    /** The id of a channel that has no row (yet). */
    private static final long INVALID_CHANNEL_ID = -1;

    private final ContentValues mValues;

    private Channel(ContentValues values) {
        mValues = values;
    }

    public long getId() {
        Long l = mValues.getAsLong(Channels._ID);
        return l == null ? INVALID_CHANNEL_ID : l;
    }

    public String getDisplayName() {
        return mValues.getAsString(Channels.COLUMN_DISPLAY_NAME);
    }

    public boolean isBrowsable() {
        Integer i = mValues.getAsInteger(Channels.COLUMN_BROWSABLE);
        return i != null && i == 1;
    }

    public byte[] getInternalProviderDataByteArray() {
        return mValues.getAsByteArray(Channels.COLUMN_INTERNAL_PROVIDER_DATA);
    }

    /**
     * The values to insert or update; the row id and browsable, which only the system may write,
     * are left out.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(mValues);
        values.remove(Channels._ID);
        values.remove(Channels.COLUMN_BROWSABLE);
        return values;
    }

    /** Reads the channel from the cursor's current row; columns the cursor lacks stay unset. */
    public static Channel fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        int index;
        if ((index = cursor.getColumnIndex(Channels._ID)) >= 0 && !cursor.isNull(index))
            values.put(Channels._ID, cursor.getLong(index));
        if ((index = cursor.getColumnIndex(Channels.COLUMN_TYPE)) >= 0 && !cursor.isNull(index))
            values.put(Channels.COLUMN_TYPE, cursor.getString(index));
        if ((index = cursor.getColumnIndex(Channels.COLUMN_DISPLAY_NAME)) >= 0 && !cursor.isNull(index))
            values.put(Channels.COLUMN_DISPLAY_NAME, cursor.getString(index));
        if ((index = cursor.getColumnIndex(Channels.COLUMN_BROWSABLE)) >= 0 && !cursor.isNull(index))
            values.put(Channels.COLUMN_BROWSABLE, cursor.getInt(index));
        if ((index = cursor.getColumnIndex(Channels.COLUMN_APP_LINK_INTENT_URI)) >= 0 && !cursor.isNull(index))
            values.put(Channels.COLUMN_APP_LINK_INTENT_URI, cursor.getString(index));
        if ((index = cursor.getColumnIndex(Channels.COLUMN_INTERNAL_PROVIDER_DATA)) >= 0 && !cursor.isNull(index))
            values.put(Channels.COLUMN_INTERNAL_PROVIDER_DATA, cursor.getBlob(index));
        return new Channel(values);
    }

    public static final class Builder {
        private final ContentValues mValues = new ContentValues();

        public Builder() {}

        public Builder setType(String type) {
            mValues.put(Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            mValues.put(Channels.COLUMN_DISPLAY_NAME, displayName);
            return this;
        }

        public Builder setAppLinkIntentUri(Uri uri) {
            mValues.put(Channels.COLUMN_APP_LINK_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Channel build() {
            return new Channel(new ContentValues(mValues));
        }
    }
}
