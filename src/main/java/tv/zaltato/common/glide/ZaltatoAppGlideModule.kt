/*
 * Sets up image loading defaults on the builder: two fixed settings, then default request options
 * that ask for ARGB_8888 decoding and clear the bitmap flag.
 */
package tv.zaltato.common.glide

import android.content.Context
import androidx.core.view.n1_2
import animatedimages.AnimatedImageOptions
import bitmapdecoding.BitmapDecodeOptions
import com.bumptech.glide.d_2
import com.bumptech.glide.g_2
import decodeformat.ImageDecodeFormat
import requestoptions.ImageRequestOptions

class ZaltatoAppGlideModule : n1_2() {
    override fun e(context: Context, builder: g_2) {
        builder.l = 6
        builder.p = false
        // Still and animated decoding each get their own ARGB_8888 key, so both kinds of image use
        // the same format.
        builder.m = d_2(
            ImageRequestOptions().set(BitmapDecodeOptions.decodeFormat, ImageDecodeFormat.PREFER_ARGB_8888).set(
                AnimatedImageOptions.decodeFormat,
                ImageDecodeFormat.PREFER_ARGB_8888
            ).set(BitmapDecodeOptions.bitmapFlag, false)
        )
    }
}
