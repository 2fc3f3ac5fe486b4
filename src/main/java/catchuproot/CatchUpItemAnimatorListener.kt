package catchuproot

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView

/** When the root's rows have finished moving, the focused row is placed again, and the focus band with it. */
class CatchUpItemAnimatorListener(private val recycler: RecyclerView) : RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
    override fun onAnimationsFinished() {
        val focused = recycler.focusedChild ?: return
        recycler.layoutManager?.requestChildRectangleOnScreen(recycler, focused, Rect(0, 0, focused.width, focused.height), true, false)
    }
}
