package tv.zaltato.module.row.v2

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import filterrows.RowLayoutHelper
import ip.FocusGravity
import ip.Orientation as RowOrientation
import ip.RowLayoutInterface

/**
 * The module's row: a RecyclerView whose layout manager (RowLayoutManagerSystem) widens its padding
 * so the first and last items reach the focus position, and scrolls each focused item there.
 */
open class Row @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    /** The padding the layout gave the row. */
    val defaultPadding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)

    /** Adapter position of the child holding focus, or NO_POSITION. */
    val focusPosition: Int
        get() = focusedChild?.let { getChildAdapterPosition(it) } ?: NO_POSITION

    init {
        clipToPadding = false
    }

    fun setPadding(padding: Rect) = setPadding(padding.left, padding.top, padding.right, padding.bottom)

    private var scrollConfig: Pair<RowOrientation, Int>? = null

    /** Where the row keeps its focused item; a change rebuilds the layout manager of [configureScroll]. */
    var focusGravity = FocusGravity.CENTER
        @JvmName("changeFocusGravity") set(value) {
            field = value
            scrollConfig?.let { (orientation, duration) -> layoutManager = RowLayoutManagerSystem(context, duration, orientation, false, value) }
        }

    fun setFocusGravity(gravity: FocusGravity) {
        focusGravity = gravity
    }

    /** Lays the row out along [orientation] (RowLayoutManagerSystem), scrolling over [helper]'s duration when [smooth]. */
    fun configureScroll(orientation: RowOrientation, smooth: Boolean, helper: RowLayoutHelper) {
        scrollConfig = orientation to if (smooth) helper.scrollDuration else 0
        focusGravity = focusGravity
    }

    /** An item without a click listener of its own passes its click to the row's listener: with true only while focused; with false it takes focus first. */
    private var clickOnlyFocus = true

    fun setClickOnlyFocus(value: Boolean) {
        clickOnlyFocus = value
    }

    override fun onChildAttachedToWindow(child: View) {
        super.onChildAttachedToWindow(child)
        if (hasOnClickListeners() && !child.hasOnClickListeners()) child.setOnClickListener {
            if (!clickOnlyFocus) it.requestFocus()
            if (it.hasFocus()) performClick()
        }
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        if (child != null) (layoutManager as? RowLayoutInterface)?.alignView(child)
    }
}
