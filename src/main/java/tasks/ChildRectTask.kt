package tasks

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Repeats a child-rectangle request after the parent's next layout, once its padding is in place. */
class ChildRectTask(
    private val parent: RecyclerView,
    private val child: View,
    private val rect: Rect,
    private val immediate: Boolean
) : Runnable {
    override fun run() {
        parent.layoutManager?.requestChildRectangleOnScreen(parent, child, rect, immediate, false)
    }
}
