/*
 * Catalog row list that first passes key events to a KeyEventHandler, then steers left and right
 * focus to the adjacent adapter position, and broadcasts two fractions to registered
 * FractionListeners. focusSearch records the time of each search, so a press at either end of the
 * row within 200 ms of the previous search returns null and holds focus; slower presses fall
 * through to the default search. onSizeChanged sets the end padding to width minus height.
 * requestFocus hands focus to the first child whose left edge is not negative.
 */
package tv.zaltato.android.ui.dashboard.catalogs

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import focus.KeyEventHandler
import kotlin.math.roundToInt
import androidx.core.view.children
import listeners.FractionListener

class CatalogRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Bound at construction; dispatchKeyEvent asks it first, so an event it consumes never reaches
     * RecyclerView's default handling.
     */
    val keyHandler = KeyEventHandler(1).also {
        it.bind(this)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (keyHandler.handle(event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Time in milliseconds of the previous focusSearch in any direction, including up and down. It
     * starts at 0, so the first search always sees a large dt.
     */
    var lastFocusTime = 0L

    override fun focusSearch(focused: View?, direction: Int): View? {
        val now = System.currentTimeMillis()
        val dt = now - lastFocusTime
        lastFocusTime = System.currentTimeMillis()

        when(direction) {
            View.FOCUS_LEFT -> {
                return if ( focused != null ) {
                    // For example, focus at position 3 returns item 2's view. If that holder is
                    // not laid out, findViewHolderForAdapterPosition gives null and focus stays
                    // put.
                    var pos = getChildAdapterPosition(focused)
                    if ( pos > 0 ) {
                        findViewHolderForAdapterPosition(--pos)
                        ?.itemView
                    } else {
                        // keep focus at the edge on quickly repeated presses
                        if ( dt < 200L ) {
                            return null
                        }
                        // Reached at position 0 when presses are at least 200 ms apart, so the
                        // default search may move focus out of the row.
                        super.focusSearch(focused, direction)
                    }
                } else {
                    null
                }
            }
            View.FOCUS_RIGHT -> {
                return if (focused != null) {
                    var pos = getChildAdapterPosition(focused)
                    // With no adapter the limit is -1, so the edge branch is taken.
                    if (pos < (adapter?.itemCount ?: 0) - 1) {
                        findViewHolderForAdapterPosition(++pos)
                        ?.itemView
                    } else {
                        // keep focus at the edge on quickly repeated presses
                        if ( dt < 200L ) {
                            return null
                        }
                        super.focusSearch(focused, direction)
                    }
                } else {
                    null
                }
            }
        }
        return super.focusSearch(focused, direction)
    }

    /**
     * Both fraction setters notify listeners in insertion order and only when the value changes;
     * the initial values of 1 and 0 are never broadcast.
     */
    var showMetaFraction: Float = 1f
        set(v) {
            if (field != v) {
                field = v
                listeners.forEach { it.onShowMetaFraction(v) }
            }
        }

    val listeners = ArrayList<FractionListener>()

    var focusRowFraction: Float = 0f
        set(v) {
            if (field != v) {
                field = v
                listeners.forEach { it.onFocusRowFraction(v) }
            }
        }

    /**
     * Updates the padding when the width changes.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if ( w != oldw ) {
            // Keeps an existing start padding, otherwise 8dp; at density 2 that is 16px. End
            // padding is w - h: for example, 1920 by 300 gives 1620.
            val p = if (paddingStart == 0) (8 * resources.displayMetrics.density).roundToInt() else paddingStart
            setPadding(p, paddingTop, w - h, paddingBottom )
        }
    }

    /**
     * Set focus to the fully visible (non first clipped) item.
     */
    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Children are scanned in layout order. It returns true as soon as it asks the first
        // non-clipped child for focus, whatever that request returns.
        children.forEach {
            if  (it.left >= 0) {// TODO fix to absolute value
                it.requestFocus()
                return true
            }
        }

        return super.requestFocus(direction, previouslyFocusedRect)
    }

}
