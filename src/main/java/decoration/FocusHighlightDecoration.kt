package decoration

import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import focus.FocusHighlightDrawable

/** Moves the list's focus frame onto its focused child on every draw, and hides it without one. */
open class FocusHighlightDecoration(private val drawable: FocusHighlightDrawable) : RecyclerView.ItemDecoration() {

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val focused = parent.focusedChild
        drawable.setVisible(focused != null, false)
        if (focused != null) {
            drawable.setBounds(focused.left, focused.top, focused.right, focused.bottom)
        }
        drawable.invalidateSelf()
    }
}
