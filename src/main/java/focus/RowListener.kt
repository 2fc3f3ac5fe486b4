package focus

import drawables.LetterDrawable
import tv.zaltato.dashboard.DashBoardFragment
import tv.zaltato.module.row.v2.Row

/** Run before [row] is first drawn: its focus frame ([drawable]) starts on its focused item, shown while it has focus. */
class RowListener(private val row: Row, private val drawable: LetterDrawable, private val fragment: DashBoardFragment, private val id: Int, private val flags: Int) : Runnable {
    override fun run() {
        drawable.target = row.focusView
        drawable.shown = row.hasFocus()
    }
}
