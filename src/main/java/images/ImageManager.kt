package images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import android.widget.ImageView
import com.bumptech.glide.load.Option
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import javax.inject.Inject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Data

/** An option [option] set to [value] on an image request. */
class ImageParameter(val option: Option<String>, val value: String)

/**
 * The Hilt generation's image loader, handing on to Glide (with the main version's
 * ZaltatoAppGlideModule). A function target is given the drawable, or null when the load is cleared.
 */
class ImageManager @Inject constructor() {
    private val targets = WeakHashMap<(Drawable?) -> Unit, WeakReference<Target<Drawable>>>()

    fun load(context: Context, target: (Drawable?) -> Unit, url: String?, parameter: ImageParameter? = null) {
        clear(context, target)
        var request = Glide.with(context).load(url)
        if (parameter != null) request = request.set(parameter.option, parameter.value)
        targets[target] = WeakReference(request.into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = target(resource)
            override fun onLoadCleared(placeholder: Drawable?) = target(placeholder)
        }))
    }

    /** [url]'s image as a drawable that shows it once loaded (empty until then). */
    fun load(url: String?): Drawable {
        val drawable = LayerDrawable(arrayOf(ColorDrawable(Color.TRANSPARENT)))
        load(AppSingleton.getAppContext(), { image: Drawable? ->
            drawable.setDrawable(0, image ?: ColorDrawable(Color.TRANSPARENT))
            drawable.invalidateSelf()
        }, url)
        return drawable
    }

    fun load(context: Context, target: Target<Bitmap>, url: String?) {
        Glide.with(context).asBitmap().load(url).into(target)
    }

    /** Loads [url] into [view], through [transformation] when given; [listener] hears how the load ends. */
    fun load(view: ImageView, url: String?, transformation: Transformation<Bitmap>?, listener: RequestListener<Drawable>?) {
        var request = Glide.with(view).load(url).listener(listener)
        if (transformation != null) request = request.transform(transformation)
        request.into(view)
    }

    fun clear(context: Context, target: (Drawable?) -> Unit) {
        targets.remove(target)?.get()?.let { Glide.with(context).clear(it) }
    }

    fun clear(context: Context, target: Target<*>) = Glide.with(context).clear(target)

    /** The logo of channel [channelId], as the main version's data holds it (Channel.logo); empty while unknown. */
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
