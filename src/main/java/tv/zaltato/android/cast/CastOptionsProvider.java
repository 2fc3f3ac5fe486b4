/*
 * Hands the Cast framework its options, which name only the receiver application and leave every
 * other setting at its default. The nested image picker chooses which of a media item's images to
 * show.
 */
package tv.zaltato.android.cast;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the Cast framework options; the receiver id must stay equal to CAST_APP_ID in
 * ZaltatoCast, which launches and filters by the same id.
 */
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // Logs at error level each time the framework asks for options.
        Log.e(getClass().getName(),"CastOptionsProvider ");
        List<String> buttonActions = new ArrayList<String>();
        buttonActions.add("urn:x-cast:custom_namespace");
        // Only the receiver application id is set on the builder, so all other Cast options keep
        // their defaults.
        CastOptions castOptions = new CastOptions.Builder()
        		.setReceiverApplicationId("2BA5A920")
                .build();
        return castOptions;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }

    /**
     * Chooses among at most the first two images of an item and returns null when the item has
     * none.
     */
    private static class ImagePickerImpl extends ImagePicker {
        // Picks the first image for hint type 0, otherwise the second one when present
        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, @NonNull ImageHints imageHints) {
            // Null metadata and metadata without images both end here, so the caller gets no
            // image.
            if ((mediaMetadata == null) || !mediaMetadata.hasImages()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.getImages();
            // With a single image that image is returned for any hint, which keeps index 1 from
            // being read on a one-element list.
            if (images.size() == 1) {
                return images.get(0);
            } else {
                // Example: with three images, hint type 0 gives index 0 and every other type gives
                // index 1, so the third image is never picked.
                if (imageHints.getType() == 0) {
                    return images.get(0);
                } else {
                    return images.get(1);
                }
            }
        }
    }
}
