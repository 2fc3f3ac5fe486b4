/*
 * Sets Glide's app-wide defaults: bitmaps and GIFs decode as ARGB_8888 without hardware bitmaps,
 * only errors are logged, and released active resources are not retained.
 */
package tv.zaltato.android

import android.content.Context
import android.util.Log

import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.Downsampler
import com.bumptech.glide.load.resource.gif.GifOptions
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

/**
 * The annotation lets Glide's annotation processor find this module and use these options for
 * every request.
 */
@GlideModule
class ZaltatoAppGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Decode bitmaps and GIFs as ARGB_8888
        val requestOptions = RequestOptions()
            .set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)
            .set(GifOptions.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)
            .disallowHardwareConfig()
        builder.setLogLevel(Log.ERROR)
        builder.setIsActiveResourceRetentionAllowed(false)
        builder.setDefaultRequestOptions(requestOptions)
    }
}
