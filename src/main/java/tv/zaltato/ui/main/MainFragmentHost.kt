/*
 * Hosts the main navigation graph in a child NavHostFragment and hides system UI when the user's
 * display setting asks for it. onCreate installs the nav host only on a fresh start, and onStart
 * reapplies the hiding each time the fragment starts. Every emission of the view model's state
 * moves focus back to the root view.
 */
package tv.zaltato.ui.main

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.commit
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.NavHostFragment
import base.BaseFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import common.Helper
import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.launchIn
import settings.Settings
import settings.UserSettings
import javax.inject.Inject
import kotlinx.coroutines.flow.onEach
import tv.zaltato.android.v2.utils.V2Helper
import tv.zaltato.ui.MainViewModel
import tv.zaltato.android.R
import tv.zaltato.ui.databinding.MainLayoutBinding

class MainFragmentHost : BaseFragment(R.layout.main_layout, 13) {
    private val binding by viewBinding(MainLayoutBinding::bind)
    private val viewModel by viewModels<MainViewModel>()
    @Inject
    lateinit var settings: Settings
    @Inject
    lateinit var helper: Helper


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the injected Settings to be a UserSettings, or it throws
        // ClassCastException.
        if ((settings as UserSettings).display.hideSystemUi) {
            activity?.let { V2Helper.hideSystemUi(it) }
        }
        // After recreation, the child fragment manager restores the nav host itself, so replacing
        // it again would reset navigation.
        if (savedInstanceState == null) {
            val navHost = NavHostFragment.create(R.navigation.nav_main)
            childFragmentManager.commit {
                replace(R.id.container, navHost)
                // Being the primary navigation fragment sends back presses to the nav host's back
                // stack first.
                setPrimaryNavigationFragment(navHost)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view lifecycle, so collection stops before the binding's view is destroyed.
        viewModel.state
            .onEach { binding.root.requestFocus() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }


    override fun onStart() {
        super.onStart()
        if ((settings as UserSettings).display.hideSystemUi) {
            activity?.let { V2Helper.hideSystemUi(it) }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.d("MainFragmentHost", "CONFIG ${newConfig.orientation} ${System.currentTimeMillis()}")
        super.onConfigurationChanged(newConfig)
    }
}
