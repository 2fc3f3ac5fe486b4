package widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import poster.Poster
import tv.zaltato.android.ui.right.profile.PosterItem

/**
 * The profile form's card. It shows one part of the profile at a time, handed in as a small poster
 * ([setPoster]: a logo, a linked account's picture, the avatar) and turned into a [PosterItem] by
 * [onPoster], or an achievement ([setAchieve]).
 */
open class PosterView(context: Context) : Poster(context) {
    enum class Focus { NONE, FOCUSED }

    class Achievement(val category: String, val code: String, val reached: Int, val title: String,
                      val description: String, val money: Int, val bonus: Int)

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 14 * resources.displayMetrics.density
        color = android.graphics.Color.WHITE
    }
    private var item: PosterItem? = null
    private var image: Bitmap? = null
    private var logo: Drawable? = null

    /** The view of [poster]; null when the poster is not shown. */
    open fun onPoster(poster: Poster?, event: Focus): View? = null

    fun setPoster(poster: Poster?) {
        onPoster(poster, if (isFocused) Focus.FOCUSED else Focus.NONE)
    }

    fun setAchieve(achieve: Achievement) {
        show(PosterItem(null, achieve.title, null, null, false, showLogo = false, onFocus = null))
    }

    fun onLogoPoster(item: PosterItem): View = show(item)

    fun onNamePoster(item: PosterItem): View = show(item)

    private fun show(item: PosterItem): View {
        this.item = item
        image = item.bitmap
        logo = item.logo?.let { ContextCompat.getDrawable(context, it)?.mutate() }?.apply { if (!item.showLogo) alpha = 128 }
        item.url?.takeIf { it.isNotEmpty() }?.let { url ->
            Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    if (this@PosterView.item === item) {
                        image = resource
                        invalidate()
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
        invalidate()
        return this
    }

    override fun drawTop(canvas: Canvas, l: Float, t: Float, r: Float, b: Float) {
        val size = minOf(r - l, b - t) / 2
        val rect = RectF((l + r - size) / 2, (t + b - size) / 2, (l + r + size) / 2, (t + b + size) / 2)
        image?.let { canvas.drawBitmap(it, null, rect, paint) } ?: logo?.let {
            it.setBounds(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
            it.draw(canvas)
        }
    }

    override fun drawBottom(canvas: Canvas, l: Float, t: Float, r: Float, b: Float) {
        super.drawBottom(canvas, l, t, r, b)
        item?.name?.let { canvas.drawText(it, (l + r) / 2, (t + b) / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint) }
    }
}

/** A logo on the card, in its colours when [colored]; [text] under it. */
class LogoPoster(context: Context, @DrawableRes val logo: Int, val text: String, val colored: Boolean) : Poster(context)

/** A linked account's picture on the card, by its address. */
class NamePoster(context: Context, val name: String) : Poster(context)

/** A picture just chosen for the avatar. */
class PosterImage(context: Context, bitmap: Bitmap?) : poster.AvatarPoster(context, bitmap)
