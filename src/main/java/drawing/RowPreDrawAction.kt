package drawing

import android.view.View
import drawables.LetterDrawable
import tv.zaltato.dashboard.DashBoardFragment
import tv.zaltato.module.row.v2.Row

/** Run before [row] is first drawn: its focus frame ([drawable]) starts on its focused item, shown while [view] has focus. */
class RowPreDrawAction(private val row: Row, private val drawable: LetterDrawable, private val fragment: DashBoardFragment, private val view: View, private val id: Int) : Runnable {
    override fun run() {
        drawable.target = row.focusView
        drawable.shown = view.hasFocus()
    }
}
