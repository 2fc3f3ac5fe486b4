/*
 * Stand-in for androidx.tvprovider.media.tv.ChannelLogoUtils of androidx.tvprovider:tvprovider,
 * which no registry here serves. Real: the logo is written as PNG to the channel's logo URI of the
 * framework's TvContract.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.media.tv.TvContract;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public final class ChannelLogoUtils {

    private static final String TAG = "ChannelLogoUtils";

    private ChannelLogoUtils() {}

    /** Returns true when the logo was stored. */
    public static boolean storeChannelLogo(Context context, long channelId, Bitmap logo) {
        boolean result = false;
        Uri localUri = TvContract.buildChannelLogoUri(channelId);
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(localUri)) {
            result = logo.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
        } catch (SQLiteException | IOException | NullPointerException e) {
            Log.i(TAG, "Failed to store the logo to the system content provider.", e);
        }
        return result;
    }
}
