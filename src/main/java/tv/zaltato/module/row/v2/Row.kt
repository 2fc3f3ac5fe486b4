package tv.zaltato.module.row.v2

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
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

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        if (child != null) (layoutManager as? RowLayoutInterface)?.alignView(child)
    }
}
