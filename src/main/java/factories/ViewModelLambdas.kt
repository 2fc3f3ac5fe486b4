package factories

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import addlist.AddCustomListViewModel
import ott.OttService

/** Makes a screen's view model factory (what Hilt's injection gives): case 24, the add-list dialog's model. */
class ViewModelLambdas(private val case: Int, private val owner: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke() = viewModelFactory {
        when (case) {
            24 -> initializer { AddCustomListViewModel(OttService()) }
        }
    }
}
