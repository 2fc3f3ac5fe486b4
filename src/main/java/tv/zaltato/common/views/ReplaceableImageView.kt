/*
 * Shows a single drawable, fitted and centred inside the padding, that can be crossfaded into a
 * new drawable resource. The replacement sits in replaceDrawable, and the animator drives
 * replaceFraction from 0 to 1. When the animation ends, the replacement is promoted to drawable.
 * With usePixelColor off, both drawables are tinted with colorMain and drawn directly. With it on,
 * each drawable is pre-rendered into a recoloured view-sized bitmap, which is rebuilt whenever the
 * drawable or the view size changes, and onDraw blends the bitmaps instead.
 */
package tv.zaltato.common.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.animation.addListener
import androidx.core.graphics.get
import androidx.core.graphics.set
import tv.zaltato.android.R
import utils.isDisplayed
import utils.loadDrawable
import utils.setTintColor
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

class ReplaceableImageView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    companion object {
        const val ZERO = 0

        @JvmStatic
        fun fitDrawableBounds(drawable: Drawable, left: Int, top: Int, right: Int, bottom: Int) {
            val ratio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
            val w = right - left
            val h = bottom - top
            val dw: Int
            val dh: Int
            if (w > h * ratio) {
                dh = h
                dw = (dh * ratio).roundToInt()
            } else {
                dw = w
                dh = (dw / ratio).roundToInt()
            }
            val dy = (h - dh) / 2
            val dx = (w - dw) / 2
            drawable.setBounds(left + dx, top + dy, right - dx, bottom - dy)
        }
    }

    /**
     * Passes visibility changes to both drawables without restarting them. The equality check
     * skips setVisible calls that would change nothing.
     */
    private var visible = false
        set(value) {
            if (field != value) {
                field = value
                drawable?.setVisible(value, false)
                replaceDrawable?.setVisible(value, false)
            }
        }

    /**
     * Turning this on clears the tint, so the bitmaps hold the drawable's own pixels. Bitmaps are
     * only built once the view has a size; otherwise onSizeChanged builds them. Turning it off
     * re-tints the drawables, and onDraw stops reading the bitmaps.
     */
    var usePixelColor = false
        set(value) {
            if (field != value) {
                field = value
                drawable?.setTintColor(if (value) null else MaterialColors.getColor(context, R.attr.colorMain, 0))
                replaceDrawable?.setTintColor(if (value) null else MaterialColors.getColor(context, R.attr.colorMain, 0))
                if (value && width > 0 && height > 0) {
                    drawable?.let { mainBitmap = createPixelBitmap(it, width, height) }
                    replaceDrawable?.let { replaceBitmap = createPixelBitmap(it, width, height) }
                }
            }
        }

    private var drawable: Drawable? = null
        set(value) {
            // Detaches the old drawable's callback so it can no longer invalidate this view.
            field?.callback = null
            field = value
            if (value != null) {
                fitDrawableBounds(value, paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
                value.callback = this
                if (!usePixelColor) {
                    value.setTintColor(MaterialColors.getColor(context, R.attr.colorMain, 0))
                }
            }
            // A bitmap is only built for a laid-out view in pixel mode. Any other case clears it,
            // so onDraw never shows a bitmap from a previous drawable.
            mainBitmap = if (value != null && width > ZERO && height > ZERO && usePixelColor) {
                createPixelBitmap(value, width, height)
            } else null
            invalidate()
        }

    private var mainBitmap: Bitmap? = null
    private var replaceDrawable: Drawable? = null
        set(value) {
            field?.callback = null
            field = value
            if (value != null) {
                value.callback = this
                // Starts fully transparent, so it becomes visible only as replaceFraction rises.
                value.alpha = ZERO
                fitDrawableBounds(value, paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
                value.setVisible(isDisplayed(), false)
                if (!usePixelColor) {
                    value.setTintColor(MaterialColors.getColor(context, R.attr.colorMain, 0))
                }
            }
            replaceBitmap = if (value != null && width > ZERO && height > ZERO && usePixelColor) {
                createPixelBitmap(value, width, height)
            } else null
            invalidate()
        }

    /**
     * Crossfade position from 0 to 1. For example, 0.25 gives the old drawable alpha 191 and the
     * replacement alpha 63.
     */
    private var replaceFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                drawable?.alpha = ((1 - value) * 255).toInt()
                replaceDrawable?.alpha = (255 * value).toInt()
                invalidate()
            }
        }

    private var replaceBitmap: Bitmap? = null
    private val sourceColor = Color.WHITE
    private val mainColor = MaterialColors.getColor(context, R.attr.colorMain, 0)
    private val keyColor = 0xFF00BCD4.toInt()
    private val accentColor = MaterialColors.getColor(context, androidx.appcompat.R.attr.colorAccent, 0)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val animator = ValueAnimator().apply {
        addUpdateListener { replaceFraction = it.animatedValue as Float }
        // Clearing replaceDrawable before assigning d to drawable detaches only the replacement's
        // role. The drawable setter then re-attaches the callback, re-fits, re-tints and rebuilds
        // mainBitmap. Resetting replaceFraction from 1 to 0 restores the promoted drawable's alpha
        // to 255.
        addListener(onEnd = { val d = replaceDrawable; replaceDrawable = null; drawable = d; replaceFraction = 0f })
    }

    override fun dispatchVisibilityChanged(changedView: View, visibility: Int) {
        super.dispatchVisibilityChanged(changedView, visibility)
        // Counts as visible only when both the view whose visibility changed and this view are
        // VISIBLE.
        visible = visibility == VISIBLE && this.visibility == VISIBLE
    }

    // Recolors the rendered drawable: white pixels get the main color, key-colored pixels
    // get the accent color (keeping their relative alpha), all other pixels become transparent.
    fun createPixelBitmap(drawable: Drawable, width: Int, height: Int): Bitmap {
        val canvas: Canvas
        val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            .also { canvas = Canvas(it) }
        // Draws at full alpha so a mid-fade alpha does not leak into the bitmap, then restores the
        // alpha the crossfade set.
        val alpha = drawable.alpha
        drawable.alpha = 255
        drawable.draw(canvas)
        drawable.alpha = alpha
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap[x, y]
                var color = mainColor
                if (pixel != sourceColor) {
                    if (pixel == keyColor) {
                        color = accentColor
                    } else if (pixel != Color.TRANSPARENT) {
                        // Same RGB as sourceColor but partly transparent, as on anti-aliased
                        // edges. The main colour's alpha is scaled by pixel alpha over source
                        // alpha, so with an opaque main colour a pixel at alpha 128 becomes alpha
                        // 128.
                        if (Color.argb(0, Color.red(sourceColor), Color.green(sourceColor), Color.blue(sourceColor))
                            == Color.argb(0, Color.red(pixel), Color.green(pixel), Color.blue(pixel))
                        ) {
                            color = Color.argb(
                                (Color.alpha(color).toFloat() * Color.alpha(pixel) / Color.alpha(sourceColor)).roundToInt(),
                                Color.red(color), Color.green(color), Color.blue(color)
                            )
                        } else if (Color.argb(0, Color.red(keyColor), Color.green(keyColor), Color.blue(keyColor))
                            == Color.argb(0, Color.red(pixel), Color.green(pixel), Color.blue(pixel))
                        ) {
                            // Same scaling for partly transparent pixels with the key colour's
                            // RGB, this time using accentColor.
                            color = Color.argb(
                                (Color.alpha(accentColor).toFloat() * Color.alpha(pixel) / Color.alpha(keyColor)).roundToInt(),
                                Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)
                            )
                        } else {
                            // Pixels that blend other colours fall back to transparent.
                            color = Color.TRANSPARENT
                        }
                    } else {
                        color = Color.TRANSPARENT
                    }
                }
                bitmap[x, y] = color
            }
        }
        return bitmap
    }

    fun replaceImage(@DrawableRes resId: Int, animated: Boolean) {
        // Cancelling a running animator fires its end listener, which promotes any pending
        // replacement before the new image is applied.
        animator.cancel()
        // Animates only when the view is displayed and animated is requested. Otherwise the image
        // is swapped at once with no fade.
        if (isDisplayed() && animated) {
            replaceFraction = 0f
            replaceDrawable = context.loadDrawable(resId)
            animator.setFloatValues(0f, 1f)
            animator.start()
        } else {
            drawable = context.loadDrawable(resId)
        }
    }

    /**
     * Redraws the view when either attached drawable asks for it, for example while it animates.
     */
    override fun invalidateDrawable(drawable: Drawable) {
        super.invalidateDrawable(drawable)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (usePixelColor) {
            // The bitmaps are view-sized and already include the fitted bounds, so they are drawn
            // at the origin. The two alphas always sum to about 255.
            val (bitmap, alpha) = mainBitmap to ((1 - replaceFraction) * 255).roundToInt()
            if (bitmap != null) {
                paint.alpha = alpha
                canvas.drawBitmap(bitmap, 0f, 0f, paint)
            }
            replaceBitmap?.let { bitmap ->
                paint.alpha = (255 * replaceFraction).roundToInt()
                canvas.drawBitmap(bitmap, 0f, 0f, paint)
            }
        } else {
            // In tint mode, the drawables' own alphas, set from replaceFraction, produce the
            // crossfade.
            drawable?.draw(canvas)
            replaceDrawable?.draw(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Re-fits both drawables to the new size before rendering them, because createPixelBitmap
        // draws within the current bounds.
        drawable?.let { fitDrawableBounds(it, paddingLeft, paddingTop, w - paddingRight, h - paddingBottom) }
        replaceDrawable?.let { fitDrawableBounds(it, paddingLeft, paddingTop, w - paddingRight, h - paddingBottom) }
        if (w > ZERO && h > ZERO && usePixelColor) {
            drawable?.let { d -> mainBitmap = createPixelBitmap(d, w, h) }
            replaceDrawable?.let { d -> replaceBitmap = createPixelBitmap(d, w, h) }
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Reflects only this view's own flag; ancestor changes arrive through
        // dispatchVisibilityChanged.
        visible = visibility == VISIBLE
    }
}
