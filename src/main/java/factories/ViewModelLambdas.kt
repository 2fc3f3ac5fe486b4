package factories

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import addlist.AddCustomListViewModel
import ott.OttService
import tv.zaltato.dashboard.DashBoardFragment
import viewmodel.DashboardModel

/**
 * Makes a screen's view model factory (what Hilt's injection gives): case 24, the add-list dialog's
 * model; 28, the dashboard's model on the fragment's injected service.
 */
class ViewModelLambdas(private val case: Int, private val owner: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke() = viewModelFactory {
        when (case) {
            24 -> initializer { AddCustomListViewModel(OttService()) }
            28 -> initializer { DashboardModel(owner.requireActivity().application, (owner as DashBoardFragment).dashboardService) }
        }
    }
}
