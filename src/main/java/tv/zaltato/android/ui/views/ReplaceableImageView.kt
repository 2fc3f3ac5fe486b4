/*
 * A custom View that shows one drawable and can cross-fade to a new one, after which the new
 * drawable becomes the main one. Drawables are either tinted with the theme's colorMain and drawn
 * directly, or, when usePixelColor is set, rendered into bitmaps whose key-colored pixels are
 * recolored to the theme's main and accent colors. setDrawableAnimated and setDrawableResource
 * start a change. setReplaceDrawable stages the incoming drawable at alpha 0, the animator drives
 * setReplaceFraction from 0 to 1, and onAnimationEnd hands the drawable to setDrawable. Bitmaps
 * match the view size, so they are only built once width and height are positive and are rebuilt
 * in onSizeChanged.
 */
package tv.zaltato.android.ui.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.alpha
import androidx.core.graphics.blue
import androidx.core.graphics.green
import androidx.core.graphics.red
import androidx.core.view.ViewCompat
import kotlin.math.roundToInt
import tv.zaltato.android.R

class ReplaceableImageView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * The drawable currently shown. While it is held, its callback is this view; setDrawable
     * clears that callback when the drawable is replaced.
     */
    private var mainDrawable: Drawable? = null
    /**
     * The incoming drawable during a cross-fade, null otherwise.
     */
    private var replaceDrawable: Drawable? = null
    /**
     * Recolored full-view renders of the two drawables, read only in pixel-color mode; null when
     * the view has no size yet.
     */
    private var mainBitmap: Bitmap? = null
    private var replaceBitmap: Bitmap? = null
    private val animator: ValueAnimator

    /**
     * Cross-fade progress: 0 shows only the main drawable and 1 only the replacement.
     */
    private var replaceFraction: Float = 0f

    var usePixelColor = false
        set(value) {
            if (field != value) {
                field = value
                // The tint is cleared before rendering so renderTintedBitmap sees the drawable's
                // own colors, which its key-color matching needs. When the mode is turned off,
                // existing bitmaps are kept but onDraw no longer reads them.
                if (value) {
                    if (width > 0 && height > 0) {
                        mainDrawable?.let {
                            it.setTintList(null)
                            mainBitmap = renderTintedBitmap(width, height, it)
                        }
                        replaceDrawable?.let {
                            it.setTintList(null)
                            replaceBitmap = renderTintedBitmap(width, height, it)
                        }
                    }
                }

                // In drawable mode both drawables get the theme's colorMain tint; in pixel mode
                // the tint is removed.
                mainDrawable?.let { drawable ->
                    val color = if (!value) {
                        TypedValue().also { context.theme.resolveAttribute(R.attr.colorMain, it, true) }.data
                    } else {
                        null
                    }
                    if (color != null) drawable.setTint(color) else drawable.setTintList(null)
                }

                replaceDrawable?.let { drawable ->
                    val color = if (!value) {
                        TypedValue().also { context.theme.resolveAttribute(R.attr.colorMain, it, true) }.data
                    } else {
                        null
                    }
                    if (color != null) drawable.setTint(color) else drawable.setTintList(null)
                }
            }
        }

    /**
     * Exact pixel colors that renderTintedBitmap replaces: keyColor with the theme's colorMain and
     * accentKeyColor with colorAccent. Both theme colors are resolved once, at construction.
     */
    private val keyColor = -0x1
    private val mainColor =
        TypedValue().also { context.theme.resolveAttribute(R.attr.colorMain, it, true) }.data
    private val accentKeyColor = 0xFF00BCD4.toInt()
    private val accentColor =
        TypedValue().also { context.theme.resolveAttribute(R.attr.colorAccent, it, true) }.data

    /**
     * Shared paint whose alpha onDraw sets per bitmap to apply the fade.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The last visibility passed to the drawables, so setVisible only forwards changes.
     */
    private var visible = false

    init {
        animator = ValueAnimator();
        // Each frame passes the animated value to setReplaceFraction, which updates both alphas
        // and redraws.
        animator.addUpdateListener { anim ->
            setReplaceFraction(anim.animatedValue as Float)
        };
        // Once the cross-fade finishes, the replacement becomes the main drawable
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The order matters. setReplaceDrawable(null) detaches the callback first, and
                // then setDrawable reattaches it to the same object as main; the reverse order
                // would leave the new main drawable with no callback. setReplaceFraction(0f) then
                // restores main's alpha to 255. cancel() also reaches onAnimationEnd, so a
                // cancelled fade still promotes its drawable.
                val drawable = replaceDrawable
                setReplaceDrawable(null)
                setDrawable(drawable)
                setReplaceFraction(0f)
            }
        });
    }

    /**
     * Installs a drawable as main without animation. It detaches the old drawable, fits the new
     * one to the padded area, tints it unless pixel mode is on, and rebuilds or clears mainBitmap.
     */
    private fun setDrawable(drawable: Drawable?) {
        if (mainDrawable != null) {
            mainDrawable!!.callback = null
        }
        mainDrawable = drawable
        if (drawable != null) {
            setDrawableBounds(
                drawable,
                paddingLeft,
                paddingTop,
                width - paddingRight,
                height - paddingBottom,
            )
            drawable.callback = this

            if (!usePixelColor) {
                drawable.setTint(
                    TypedValue().also { context.theme.resolveAttribute(R.attr.colorMain, it, true) }.data
                )
            }
        }
        // Before layout the bitmap stays null; onSizeChanged builds it later.
        mainBitmap = if (drawable != null && width > 0 && height > 0 && usePixelColor) {
            renderTintedBitmap(width, height, drawable)
        } else {
            null
        }
        invalidate()
    }

    private fun setReplaceDrawable(drawable: Drawable?) {
        if (replaceDrawable != null) {
            replaceDrawable!!.callback = null
        }
        replaceDrawable = drawable
        if (drawable != null) {
            drawable.callback = this
            // Starting at alpha 0 makes the first frame of the fade show only the main drawable.
            drawable.alpha = 0
            setDrawableBounds(
                drawable,
                paddingLeft,
                paddingTop,
                width - paddingRight,
                height - paddingBottom,
            )
            // Syncs the drawable's visible state with whether the view is attached.
            drawable.setVisible(ViewCompat.isAttachedToWindow(this), false)

            if (!usePixelColor) {
                drawable.setTint(
                    TypedValue().also { context.theme.resolveAttribute(R.attr.colorMain, it, true) }.data
                )
            }
        }
        replaceBitmap = if (drawable != null && width > 0 && height > 0 && usePixelColor) {
            renderTintedBitmap(width, height, drawable)
        } else {
            null
        }
        invalidate()
    }

    /**
     * Alphas are truncated, so a fraction of 0.5 gives 127 to both drawables. The equality check
     * skips redundant redraws.
     */
    private fun setReplaceFraction(fraction: Float) {
        if (replaceFraction != fraction) {
            replaceFraction = fraction
            if (mainDrawable != null) {
                mainDrawable!!.alpha = ((1 - fraction) * 255).toInt()
            }
            if (replaceDrawable != null) {
                replaceDrawable!!.alpha = (fraction * 255).toInt()
            }
            invalidate()
        }
    }

    /**
     * Passes restart=false, so drawables resume instead of restarting when shown again.
     */
    private fun setVisible(value: Boolean) {
        if (visible != value) {
            visible = value
            if (mainDrawable != null) {
                mainDrawable!!.setVisible(value, false)
            }
            if (replaceDrawable != null) {
                replaceDrawable!!.setVisible(value, false)
            }
        }
    }

    override fun dispatchVisibilityChanged(changedView: View, visibility: Int) {
        super.dispatchVisibilityChanged(changedView, visibility)

        // This runs for changes to this view or an ancestor. The drawables count as visible only
        // when both the changed view and this view are VISIBLE.
        setVisible(visibility == View.VISIBLE && this.visibility == View.VISIBLE)
    }

    /**
     * Recolors each pixel of a render made at full alpha. An exact key match becomes the theme
     * color. A non-transparent pixel whose RGB equals a key's RGB gets that theme color with its
     * alpha scaled by pixel alpha over key alpha: with key and theme alpha both 255, a pixel of
     * alpha 128 becomes 128. Any other RGB becomes fully transparent, and zero pixels stay zero.
     */
    fun renderTintedBitmap(width: Int, height: Int, drawable: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Forcing alpha to 255 keeps a mid-fade alpha out of the bitmap; onDraw applies the fade
        // through paint instead, and the drawable's alpha is then restored.
        val alpha = drawable.alpha
        drawable.alpha = 255
        drawable.draw(canvas)
        drawable.alpha = alpha

        for (y in 0 until height) {
            for (x in 0 until width) {
                var working = bitmap.getPixel(x, y)
                working = if (working == keyColor) {
                    mainColor
                } else if (working == accentKeyColor) {
                    accentColor
                } else if (working != 0) {
                    // Partially transparent key-colored pixels keep their alpha relative to the key color
                    val keyColorAsTransparent =
                        Color.argb(0, Color.red(keyColor), Color.green(keyColor), Color.blue(keyColor))
                    val askColorAsTransparent =
                        Color.argb(0, Color.red(working), Color.green(working), Color.blue(working))
                    val askTransparent =
                        Color.argb(0, Color.red(accentKeyColor), Color.green(accentKeyColor), Color.blue(accentKeyColor))
                    // Colors are compared with their alpha zeroed, so only the RGB channels decide
                    // the match.
                    when {
                        keyColorAsTransparent == askColorAsTransparent -> {
                            Color.argb(
                                (mainColor.alpha.toFloat() * working.alpha.toFloat() / keyColor.alpha.toFloat()).roundToInt(),
                                mainColor.red,
                                mainColor.green,
                                mainColor.blue
                            )
                        }

                        askTransparent == askColorAsTransparent -> {
                            Color.argb(
                                (accentColor.alpha.toFloat() * working.alpha.toFloat() / accentKeyColor.alpha.toFloat()).roundToInt(),
                                accentColor.red,
                                accentColor.green,
                                accentColor.blue
                            )
                        }

                        else -> 0
                    }
                } else {
                    working
                }
                bitmap.setPixel(x, y, working)
            }
        }

        return bitmap
    }

    /**
     * A drawable already shown as main is ignored. The fade runs only when the view is attached
     * and animation is requested; otherwise the swap is immediate. Cancelling first lets a running
     * fade finish through onAnimationEnd before the new drawable is staged.
     */
    fun setDrawableAnimated(drawable: Drawable?, animated: Boolean) {
        if (mainDrawable == drawable) {
            return
        }
        animator.cancel()
        if (ViewCompat.isAttachedToWindow(this) && animated) {
            setReplaceDrawable(drawable)
            animator.setFloatValues(0f, 1f)
            animator.start()
        } else {
            setDrawable(drawable)
        }
    }

    /**
     * Vector drawables keep their aspect ratio and are centered. For a 200 by 100 area and a 24 by
     * 24 drawable, the width shrinks to 100 and dx is 50. Other drawables are stretched to fill
     * the area.
     */
    fun setDrawableBounds(drawable: Drawable, left: Int, top: Int, right: Int, bottom: Int) {
        if (drawable is VectorDrawable) {
            val aspectRatio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
            var width = right - left
            var height = bottom - top
            if (width > height * aspectRatio) {
                width = (height * aspectRatio).roundToInt()
            } else {
                height = (width / aspectRatio).roundToInt()
            }
            // Integer halving: when the leftover space is odd, the bounds come out one pixel
            // larger than the computed size.
            val dy = (bottom - top - height) / 2
            val dx = (right - left - width) / 2
            drawable.setBounds(
                left + dx,
                top + dy,
                right - dx,
                bottom - dy,
            )
        } else {
            drawable.setBounds(left, top, right, bottom)
        }
    }

    /**
     * Callbacks from a drawable, such as animation frames, redraw the whole view.
     */
    override fun invalidateDrawable(drawable: Drawable) {
        super.invalidateDrawable(drawable)
        invalidate()
    }

    /**
     * Bitmaps are drawn at the origin because they cover the whole view, with a rounded fade
     * alpha. In drawable mode, the alphas set by setReplaceFraction do the fade.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (usePixelColor) {
            mainBitmap?.let {
                paint.alpha = ((1 - replaceFraction) * 255).roundToInt()
                canvas.drawBitmap(it, 0f, 0f, paint)
            }
            replaceBitmap?.let {
                paint.alpha = (replaceFraction * 255).roundToInt()
                canvas.drawBitmap(it, 0f, 0f, paint)
            }

        } else {
            if (mainDrawable != null) {
                mainDrawable!!.draw(canvas)
            }
            if (replaceDrawable != null) {
                replaceDrawable!!.draw(canvas)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Bounds follow the new size. In pixel mode, the bitmaps are re-rendered at that size.
        if (mainDrawable != null) {
            setDrawableBounds(mainDrawable!!, paddingLeft, paddingTop, w - paddingRight, h - paddingBottom)
        }
        if (replaceDrawable != null) {
            setDrawableBounds(replaceDrawable!!, paddingLeft, paddingTop, w - paddingRight, h - paddingBottom)
        }

        if (w > 0 && h > 0 && usePixelColor) {
            mainDrawable?.let { mainBitmap = renderTintedBitmap(w, h, it) }
            replaceDrawable?.let { replaceBitmap = renderTintedBitmap(w, h, it) }
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // This checks only this view's own value, not its ancestors.
        setVisible(visibility == VISIBLE)
    }

    /**
     * Each call loads a fresh, mutated drawable, so tint and alpha changes here don't reach other
     * users of the resource. If ContextCompat throws or returns null, the !! throws and
     * DrawableLoader.load is used instead.
     */
    fun setDrawableResource(@DrawableRes resId: Int, animated: Boolean = false) {
        animator.cancel()
        if (ViewCompat.isAttachedToWindow(this) && animated) {
            // Resets main's alpha to full before the replacement is staged.
            setReplaceFraction(0f)
            val drawable = try {
                ContextCompat.getDrawable(context, resId)!!.mutate()
            } catch (e: Exception) {
                DrawableLoader.load(context, resId, null)
            }
            setReplaceDrawable(drawable)
            animator.setFloatValues(0f, 1f)
            animator.start()
        } else {
            val drawable = try {
                ContextCompat.getDrawable(context, resId)!!.mutate()
            } catch (e: Exception) {
                DrawableLoader.load(context, resId, null)
            }
            setDrawable(drawable)
        }
    }
}
