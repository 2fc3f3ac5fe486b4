/*
 * Acts as a Glide target that fades from the drawable it shows to each newly loaded one. Glide
 * asks for a size through getSize, which answers at once if the view is laid out and otherwise
 * later through the stored callback from onSizeChanged. onResourceReady parks the new drawable in
 * replaceDrawable and runs a 300 ms animator. The animator's value, replaceFraction, sets both
 * drawables' alpha in onDraw. When the fade ends, the new drawable becomes the shown one.
 */
package tv.zaltato.channel_list.list

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

import kotlin.math.roundToInt

import android.util.Log

internal class CroosFadeImageView(context: Context?, attributeSet: AttributeSet?) : View(context, attributeSet), Target<Drawable> {

    private var callback: SizeReadyCallback? = null
    private var request: Request? = null

    override fun setRequest(request: Request?) {
        this.request = request
    }

    override fun getRequest() = request

    private val animator: ValueAnimator
    private var drawable: Drawable? = null
        set(value) {
            field = value
            value?.apply {
                setBounds(0, 0, width, height)
                colorFilter = this@CroosFadeImageView.colorFilter
                invalidate()
            }
        }
    private var replaceDrawable: Drawable? = null
        set(value) {
            field = value
            value?.apply {
                setBounds(0, 0, width, height)
                colorFilter = this@CroosFadeImageView.colorFilter
            }
        }
    /**
     * This is the fade's progress from 0 to 1. Only a real change triggers a redraw, so the
     * animator's updates drive each frame.
     */
    private var replaceFraction: Float = 0.0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * The filter is kept on the view and pushed into both drawables, including ones assigned later
     * through their setters.
     */
    var colorFilter: ColorFilter? = null
        set(value) {
            if (field != value) {
                field = value
                drawable?.colorFilter = value
                replaceDrawable?.colorFilter = value
                invalidate()
            }
        }

    init {
        animator = ValueAnimator().apply {

            addUpdateListener { replaceFraction = it.animatedValue as Float }

            duration = 300
            addListener(object: AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) = Unit

                // ValueAnimator.cancel reports cancel and then end, so a cancelled fade drops the
                // incoming drawable here before onAnimationEnd runs. That leaves the old drawable
                // shown and the fraction back at 0.
                override fun onAnimationCancel(animation: Animator) {
                    replaceDrawable = null
                }

                override fun onAnimationEnd(animation: Animator) {
                    replaceDrawable?.let { drawable = it }
                    replaceDrawable = null
                    replaceFraction = 0.0f
                }

                override fun onAnimationStart(animation: Animator) = Unit
            })
        }
    }

    override fun onStart() { }

    /**
     * This clears whatever callback is stored, whichever one is passed.
     */
    override fun removeCallback(cb: SizeReadyCallback) {
        callback = null
    }

    override fun onStop() { }

    override fun onLoadFailed(placeholder: Drawable?) {
        Log.d("CroosFadeImageView", "LOAD FAIL")
    }

    override fun getSize(cb: SizeReadyCallback) {
        callback = cb
        if (width > 0 && height > 0) {
            cb.onSizeReady(width, height)
        }
    }

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        val drawable: Drawable? = resource
        // Any fade in progress is stopped first, discarding its not-yet-shown drawable.
        animator.cancel()
        // Skip the cross-fade when the new bitmap equals the one already shown
        if (this.drawable is BitmapDrawable && drawable is BitmapDrawable) {
            val resourceDrawable: BitmapDrawable = drawable as BitmapDrawable
            val shownDrawable: BitmapDrawable = this.drawable as BitmapDrawable
            if (resourceDrawable.bitmap.sameAs(shownDrawable.bitmap)) {
                return
            }
        }
        replaceDrawable = drawable
        animator.setFloatValues(0f, 1f)
        animator.start()
    }

    override fun onLoadStarted(placeholder: Drawable?) { }

    override fun onLoadCleared(placeholder: Drawable?) {
        animator.cancel()
        drawable = null
        replaceFraction = 0.0f
        request = null
    }

    override fun onDestroy() { }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawable?.let {
            // At replaceFraction 0.5, 255 * 0.5 = 127.5 rounds to 128, so the old drawable draws
            // at alpha 127 and the new one at 128. The two alphas always sum to 255.
            it.alpha = 255 - (255 * replaceFraction).roundToInt()
            it.draw(canvas)
        }

        replaceDrawable?.let {
            it.alpha = (255 * replaceFraction).roundToInt()
            it.draw(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        drawable?.setBounds(0, 0, w, h)
        replaceDrawable?.setBounds(0, 0, w, h)
        // The callback is kept after use, so every later size change is reported to it again.
        callback?.onSizeReady(w, h)
    }
}
