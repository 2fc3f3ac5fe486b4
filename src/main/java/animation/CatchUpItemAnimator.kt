package animation

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/** The catch-up root's item animator: [listener] hears when each run of animations has finished. */
class CatchUpItemAnimator(private val listener: RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) : DefaultItemAnimator() {
    override fun runPendingAnimations() {
        super.runPendingAnimations()
        isRunning(listener)
    }
}
