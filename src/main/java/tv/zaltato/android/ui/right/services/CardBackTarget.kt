/*
 * Receives a bitmap loaded by Glide for a configured card background. It stores a copy in the
 * config entry's image and hands it to the poster, then redraws the poster.
 */
package tv.zaltato.android.ui.right.services

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import appcore.AppConfig

class CardBackTarget(private val cardBack: AppConfig.AppSettingsValues.ValueRange.Value, private val poster: ServicesPoster) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val bitmap = resource
        if (!bitmap.isRecycled) {
            // The stored copy is immutable and in ARGB_8888 form, so it stays usable after Glide
            // takes back its own bitmap. Later binds of the same card read it from the config and
            // skip the network load.
            cardBack.image.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
            poster.setCardBack(BitmapDrawable(poster.resources, cardBack.image.bitmap))
            poster.invalidate()
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
