package tv.zaltato.android.utils;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads the image at url into the view (a cast device's icon), with Picasso.
 */
public class ImageLoader {

    public ImageLoader(ImageView view, String url) {
        Picasso.get().load(url).into(view);
    }
}
