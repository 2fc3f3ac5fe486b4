/*
 * One-shot layout listener that, after the next layout of the view it is attached to, focuses the
 * panel item at the stored position, or in touch mode asks the layout manager to bring it on
 * screen.
 */
package tv.zaltato.android.ui.catchUp2

import android.graphics.Rect
import android.view.View

internal class FocusOnLayoutChange(
    private val layout: CatchUpLayout,
    private val selectedPosition: Int
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        l: Int,
        t: Int,
        r: Int,
        b: Int,
        oldL: Int,
        oldT: Int,
        oldR: Int,
        oldB: Int
    ) {
        // Removed first so later layouts do not move focus again; nothing happens if the panel
        // closed meanwhile or the item is not bound.
        view.removeOnLayoutChangeListener(this)
        if (layout.isOpen) {
            val rowViewHolder = layout.root.findViewHolderForAdapterPosition(selectedPosition)
            val focusView = rowViewHolder?.itemView
            if (focusView != null) {
                if (!layout.isInTouchMode) {
                    focusView.requestFocus()
                } else {
                    layout.root.layoutManager?.requestChildRectangleOnScreen(
                        layout.root,
                        focusView,
                        Rect(focusView.left, focusView.top, focusView.right, focusView.bottom),
                        false,
                        true
                    )
                }
            }
        }
    }
}
