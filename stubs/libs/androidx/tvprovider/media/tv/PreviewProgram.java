/*
 * Stand-in for androidx.tvprovider.media.tv.PreviewProgram of androidx.tvprovider:tvprovider, which
 * no registry here serves. Real: a preview program row of the TV provider built as ContentValues
 * under the TvContract column names (booleans as 1/0, URIs as text).
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.tvprovider.media.tv.TvContractCompat.PreviewPrograms;

public final class PreviewProgram {

    private final ContentValues mValues;

    private PreviewProgram(ContentValues values) {
        mValues = values;
    }

    /** The values to insert or update; browsable, which only the system may write, is left out. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues(mValues);
        values.remove(PreviewPrograms.COLUMN_BROWSABLE);
        return values;
    }

    public long getId() {
        Long id = mValues.getAsLong(PreviewPrograms._ID);
        return id == null ? -1 : id;
    }

    public String getContentId() {
        return mValues.getAsString(PreviewPrograms.COLUMN_CONTENT_ID);
    }

    public String getInternalProviderId() {
        return mValues.getAsString(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID);
    }

    /** Reads the program from the cursor's current row: its id and the columns the builder sets. */
    public static PreviewProgram fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (String column : cursor.getColumnNames()) {
            int index = cursor.getColumnIndex(column);
            if (cursor.isNull(index)) continue;
            // Every column that is not an integer is read as text in this stub, so a blob column
            // comes back as a string. The library instead reads each known column with its own
            // type.
            if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) values.put(column, cursor.getLong(index));
            else values.put(column, cursor.getString(index));
        }
        return new PreviewProgram(values);
    }

    public static final class Builder {
        private final ContentValues mValues = new ContentValues();

        public Builder() {}

        public Builder setChannelId(long channelId) {
            mValues.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setType(int type) {
            mValues.put(PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setTitle(String title) {
            mValues.put(PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setContentId(String contentId) {
            mValues.put(PreviewPrograms.COLUMN_CONTENT_ID, contentId);
            return this;
        }

        public Builder setAuthor(String author) {
            mValues.put(PreviewPrograms.COLUMN_AUTHOR, author);
            return this;
        }

        public Builder setLogoUri(Uri logoUri) {
            mValues.put(PreviewPrograms.COLUMN_LOGO_URI, logoUri == null ? null : logoUri.toString());
            return this;
        }

        public Builder setDescription(String description) {
            mValues.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setPosterArtUri(Uri posterArtUri) {
            mValues.put(PreviewPrograms.COLUMN_POSTER_ART_URI, posterArtUri == null ? null : posterArtUri.toString());
            return this;
        }

        public Builder setIntentUri(Uri intentUri) {
            mValues.put(PreviewPrograms.COLUMN_INTENT_URI, intentUri == null ? null : intentUri.toString());
            return this;
        }

        public Builder setPreviewVideoUri(Uri previewVideoUri) {
            mValues.put(PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI, previewVideoUri == null ? null : previewVideoUri.toString());
            return this;
        }

        public Builder setInternalProviderId(String externalId) {
            mValues.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, externalId);
            return this;
        }

        public Builder setLive(boolean live) {
            mValues.put(PreviewPrograms.COLUMN_LIVE, live ? 1 : 0);
            return this;
        }

        public Builder setInteractionType(int interactionType) {
            mValues.put(PreviewPrograms.COLUMN_INTERACTION_TYPE, interactionType);
            return this;
        }

        public Builder setBrowsable(boolean browsable) {
            mValues.put(PreviewPrograms.COLUMN_BROWSABLE, browsable ? 1 : 0);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(mValues));
        }
    }
}
