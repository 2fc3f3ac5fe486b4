package listeners

import android.view.FocusFinder
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import layoutinput.InterfaceLayoutListener
import tv.zaltato.dashboard.DashBoardFragment

/** The dashboard's enter animation: its end loads the dashboard's data. */
class AnimationListeners(private val fragment: DashBoardFragment, private val id: Int) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) = fragment.loadDashboardData()

    override fun onAnimationRepeat(animation: Animation) {}
}

/** The dashboard's focus moves between its parts: focus reaching the widgets shows them (state 1), else the content rows (0). */
class InterfaceLayoutListeners(private val fragment: DashBoardFragment, private val id: Int) : InterfaceLayoutListener {
    override fun onFocusSearch(direction: Int, focused: View, container: ViewGroup): View? {
        val binding = fragment.binding
        val next = FocusFinder.getInstance().findNextFocus(binding.root, focused, direction) ?: return null
        val widgets = generateSequence(next) { it.parent as? View }.any { it === binding.widgetsLayout || it === binding.collapsedPanel }
        fragment.mainViewModel.show(if (widgets) 1 else 0)
        return next
    }
}
