/*
 * Draws a focusable row with rounded corners. Its children are shown at half opacity unless it is
 * checked, and its first ImageView shows the inflated icon, a white spinner or a lock, depending
 * on state. onFinishInflate stores an ImageView's drawable and tints every ImageView.
 * onSizeChanged rebuilds the rounded path, and draw clips to it before drawing anything. Both
 * setters act only when the value really changes.
 */
package tv.zaltato.dashboard.catalog

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.google.android.material.color.MaterialColors
import catalog.SelectState
import tv.zaltato.android.R

internal class CatalogSelectButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        setBackgroundResource(R.drawable.background_selector_rounded)
        isFocusable = true
        gravity = Gravity.CENTER_VERTICAL
    }

    private val clipPath = Path()

    private var originalDrawable: Drawable? = null

    var checked: Boolean = false
        set(value) {
            // This guard keeps repeated assignments from walking the children again.
            if (field != value) {
                field = value
                updateChildAlpha()
            }
        }

    var state: SelectState = SelectState.NORMAL
        set(value) {
            if (field != value) {
                field = value
                // Only the first ImageView child follows the state. With none, the new state is
                // stored but nothing visible changes.
                val img = children.firstOrNull {
                    it is ImageView
                } as ImageView?
                if (img != null) {
                    (img.drawable as? CircularProgressDrawable)?.stop()
                    when (value) {
                        SelectState.NORMAL -> {
                            // This restores the drawable saved in onFinishInflate. If several
                            // ImageViews existed at inflation, that is the last one's drawable,
                            // not necessarily this view's.
                            img.setImageDrawable(originalDrawable)
                        }
                        SelectState.WAIT -> {
                            val drawable = CircularProgressDrawable(context).apply {
                                setColorSchemeColors(Color.WHITE)
                                centerRadius = context.resources.displayMetrics.density * 8
                                strokeWidth = context.resources.displayMetrics.density * 2
                                // The spinner is sized to fit its ring including the stroke
                                val size = (centerRadius + strokeWidth).toInt() * 2
                                // With density 2, the radius is 16 px and the stroke is 4 px, so
                                // size = (16 + 4) × 2 = 40 and the bounds are a 40 × 40 box.
                                setBounds(0, 0, size, size)
                            }
                            // The spinner animates until the next state change, where the stop
                            // call above halts it before it is replaced.
                            drawable.start()
                            img.setImageDrawable(drawable)
                        }
                        // The colour filter set in onFinishInflate belongs to the ImageView, so
                        // the lock icon is tinted too.
                        SelectState.ADULT -> img.setImageResource(R.drawable.ic_lock)
                    }
                }
            }
        }

    override fun draw(canvas: Canvas) {
        // Clipping before super.draw cuts the background and every child to the rounded outline.
        canvas.clipPath(clipPath)
        super.draw(canvas)
    }

    private fun updateChildAlpha() {
        // Unchecked children are half transparent, and checked children are fully opaque.
        val alpha = if (checked) 1f else 0.5f
        for (child in children) {
            child.alpha = alpha
        }
    }

    override fun onAttachedToWindow() {
        // checked starts false and its setter runs only on a change, so without this call children
        // would stay fully opaque until the first toggle.
        updateChildAlpha()
        super.onAttachedToWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        children.forEach {
            if (it is ImageView) {
                originalDrawable = it.drawable
                // The fallback colour 0 applies if the attribute is missing. SRC_ATOP paints the
                // colour only where the icon is opaque, so its shape is kept.
                val lockedIconColor = MaterialColors.getColor(context, R.attr.colorMain, 0)
                it.colorFilter = PorterDuffColorFilter(lockedIconColor, PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Clip path with rounded corners matching the view size
        val radius = resources.displayMetrics.density * 4

        val rectF = RectF()
        clipPath.reset()

        rectF.set(0f, 0f, radius, radius)
        // Passing true starts a new contour at the top-left arc. The later arcs pass false, so
        // straight edges join them.
        clipPath.arcTo(rectF, 180f, 90f, true)

        rectF.set(w - radius, 0f, w.toFloat(), radius)
        clipPath.arcTo(rectF, 270f, 90f, false)

        rectF.set(w - radius, h - radius, w.toFloat(), h.toFloat())
        clipPath.arcTo(rectF, 0f, 90f, false)

        rectF.set(0f, h - radius, radius, h.toFloat())
        clipPath.arcTo(rectF, 90f, 90f, false)

        // Closing the path adds the left edge back to the starting arc.
        clipPath.close()
    }
}
