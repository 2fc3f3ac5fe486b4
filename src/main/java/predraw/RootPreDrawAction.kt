package predraw

import android.view.View
import tv.zaltato.dashboard.DashBoardFragment

/** Run before the dashboard ([root]) is first drawn, its sizes known: it lays the dashboard out, then lets the held enter transition run. */
class RootPreDrawAction(private val root: View, private val fragment: DashBoardFragment, private val id: Int) : Runnable {
    override fun run() {
        fragment.applyCollapseProgress(fragment.mainViewModel.rowsVisibility.value)
        fragment.startPostponedEnterTransition()
    }
}
