package images

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import javax.inject.Inject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Data

/** The Hilt generation's images: channel logos, as the main version's data holds them (Channel.logo). */
class ImageManager @Inject constructor() {
    /** The logo of channel [channelId]; empty while the channel or its logo is unknown. */
    fun getLogo(channelId: Int): LogoDrawable =
        LogoDrawable(Data.getInstance().getChannelById(channelId)?.logo?.let { BitmapDrawable(AppSingleton.getAppContext().resources, it) })
}

/** A channel logo drawn over its bounds; [bitmapDrawable] is the logo itself, or null. */
class LogoDrawable(val bitmapDrawable: BitmapDrawable?) : Drawable() {
    override fun draw(canvas: Canvas) {
        bitmapDrawable?.let {
            it.bounds = bounds
            it.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) {
        bitmapDrawable?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        bitmapDrawable?.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
