/*
 * Focusable horizontal button layout that uses the theme's selectable background, clips its
 * drawing to a rounded rectangle, and shows its children at half opacity unless checked. The clip
 * path is rebuilt in onSizeChanged and applied in draw. Child alpha is reapplied whenever checked
 * changes and on attach.
 */
package tv.zaltato.android.ui.dashboard.catalogs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import androidx.core.view.children

class CatalogSelectButton : LinearLayout {

    init {
        isFocusable = true

        val tv = TypedValue()
        // Resolves the platform attribute, following references, to a drawable resource id for the
        // background.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        setBackgroundResource(tv.resourceId)
        gravity = Gravity.CENTER_VERTICAL
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val clipPath = Path()

    override fun draw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        super.draw(canvas)
    }

    /**
     * Dims the children while the button is unchecked.
     */
    var checked : Boolean = false
        set(v) {
            if (field != v) {
                field = v
                updateChildAlpha()
            }
        }

    /**
     * Also called on attach, so children added after checked was set get the right alpha;
     * unchecked gives 0.5 to each.
     */
    fun updateChildAlpha() {
        val alpha = if ( checked ) 1f else 0.5f
        @Suppress("LoopToCallChain")
        children.forEach { it.alpha = alpha }
    }

    override fun onAttachedToWindow() {
        updateChildAlpha()
        super.onAttachedToWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Each corner arc lies in an r-by-r box, so the corner radius is r/2. At density 1.5, r is
        // 6px and the radius is 3px.
        val r = 4 * resources.displayMetrics.density
        
        val arc = RectF()
        clipPath.reset()

        arc.set(0f, 0f, r, r)
        // forceMoveTo starts a new contour at the left side. The later arcs join with straight
        // lines, running clockwise from top-left to top-right, bottom-right and bottom-left.
        clipPath.arcTo(arc, 180f, 90f, true)

        val l = w - r
        arc.set(l, 0f, w.toFloat(), r)
        clipPath.arcTo(arc, 270f, 90f, false)

        val t = h - r
        arc.set(l, t, w.toFloat(), h.toFloat())
        clipPath.arcTo(arc, 0f, 90f, false)

        arc.set(0f, t, r, h.toFloat())
        clipPath.arcTo(arc, 90f, 90f, false)

        // Closing adds the left edge back to the starting arc.
        clipPath.close()
    }
}
