/*
 * Stand-in for androidx.tvprovider.media.tv.TvContractCompat of androidx.tvprovider:tvprovider,
 * which no registry here serves. Real: the names, URIs and calls are those of the framework's
 * android.media.tv.TvContract (API 26+), which this class hands on to.
 */
package androidx.tvprovider.media.tv;

import android.content.ComponentName;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Gives the app the TV provider's constants, content URIs and calls under their androidx names,
 * each read from or handed straight to android.media.tv.TvContract. Unlike androidx, whose column
 * names are its own literals and whose requestChannelBrowsable does nothing below Android 8.0,
 * this stub takes every value and call from the framework class, so it runs only where that class
 * has these members.
 */
public final class TvContractCompat {

    public static final String EXTRA_CHANNEL_ID = TvContract.EXTRA_CHANNEL_ID;

    public static final String ACTION_INITIALIZE_PROGRAMS = TvContract.ACTION_INITIALIZE_PROGRAMS;

    private TvContractCompat() {}

    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    public static String buildInputId(ComponentName name) {
        return TvContract.buildInputId(name);
    }

    /** Asks the system to make the app's channel browsable (the user is asked to confirm). */
    public static void requestChannelBrowsable(Context context, long channelId) {
        TvContract.requestChannelBrowsable(context, channelId);
    }

    /** Columns of a preview program (TvContract.PreviewProgramColumns and the program columns). */
    public interface PreviewProgramColumns {
        int TYPE_CHANNEL = TvContract.PreviewPrograms.TYPE_CHANNEL;
        int INTERACTION_TYPE_VIEWS = TvContract.PreviewPrograms.INTERACTION_TYPE_VIEWS;

        String COLUMN_TYPE = TvContract.PreviewPrograms.COLUMN_TYPE;
        String COLUMN_TITLE = TvContract.PreviewPrograms.COLUMN_TITLE;
        String COLUMN_SHORT_DESCRIPTION = TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION;
        String COLUMN_POSTER_ART_URI = TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI;
        String COLUMN_INTERNAL_PROVIDER_ID = TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID;
        String COLUMN_PREVIEW_VIDEO_URI = TvContract.PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI;
        String COLUMN_INTENT_URI = TvContract.PreviewPrograms.COLUMN_INTENT_URI;
        String COLUMN_LIVE = TvContract.PreviewPrograms.COLUMN_LIVE;
        String COLUMN_INTERACTION_TYPE = TvContract.PreviewPrograms.COLUMN_INTERACTION_TYPE;
        String COLUMN_BROWSABLE = TvContract.PreviewPrograms.COLUMN_BROWSABLE;
        String COLUMN_CONTENT_ID = TvContract.PreviewPrograms.COLUMN_CONTENT_ID;
        String COLUMN_AUTHOR = TvContract.PreviewPrograms.COLUMN_AUTHOR;
        String COLUMN_LOGO_URI = TvContract.PreviewPrograms.COLUMN_LOGO_URI;
    }

    public static final class Channels implements BaseColumns {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;

        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;

        public static final String COLUMN_TYPE = TvContract.Channels.COLUMN_TYPE;
        public static final String COLUMN_DISPLAY_NAME = TvContract.Channels.COLUMN_DISPLAY_NAME;
        public static final String COLUMN_BROWSABLE = TvContract.Channels.COLUMN_BROWSABLE;
        public static final String COLUMN_APP_LINK_INTENT_URI = TvContract.Channels.COLUMN_APP_LINK_INTENT_URI;
        public static final String COLUMN_INTERNAL_PROVIDER_DATA = TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA;

        private Channels() {}
    }

    public static final class PreviewPrograms implements BaseColumns, PreviewProgramColumns {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;

        public static final String COLUMN_CHANNEL_ID = TvContract.PreviewPrograms.COLUMN_CHANNEL_ID;

        private PreviewPrograms() {}
    }
}
