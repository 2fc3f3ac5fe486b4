package factories

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import tv.zaltato.dashboard.DashBoardFragment
import viewmodel.DashboardModel

/** The factory of a screen's view model (28: the dashboard's model, on the fragment's injected service). */
class ViewModelLambdas(private val id: Int, private val fragment: DashBoardFragment) : () -> ViewModelProvider.Factory {
    override fun invoke() = viewModelFactory {
        initializer { DashboardModel(fragment.requireActivity().application, fragment.dashboardService) }
    }
}
