package tv.zaltato.ui.main

import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.commit
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.NavHostFragment
import base.BaseFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import common.Helper
import config.Settings
import config.UserSettings
import extensions.collectIn
import extensions.log
import javax.inject.Inject
import kotlinx.coroutines.flow.onEach
import main.MainViewModel
import tv.zaltato.android.R
import tv.zaltato.ui.databinding.MainLayoutBinding
import util.setSystemUiVisible

class MainFragmentHost : BaseFragment(R.layout.main_layout, 13) {
    private val binding by viewBinding(MainLayoutBinding::bind)
    private val viewModel by viewModels<MainViewModel>()
    @Inject
    lateinit var settings: Settings
    @Inject
    lateinit var helper: Helper


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if ((settings as UserSettings).display.hideSystemUi) {
            activity?.setSystemUiVisible(false)
        }
        // Only on first creation: after recreation the child manager restores the nav host and its
        // back stack, which a new replace would discard.
        if (savedInstanceState == null) {
            val navHost = NavHostFragment.create(R.navigation.nav_main)
            childFragmentManager.commit {
                replace(R.id.container, navHost)
                // Being primary lets back presses pop the nav host's destinations first.
                setPrimaryNavigationFragment(navHost)
            }
        }
        // Each state emission pulls focus back to the root.
        viewModel.state
            .onEach { binding.root.requestFocus() }
            .collectIn(this)
    }


    override fun onStart() {
        super.onStart()
        // Reapplied on each start, since the bars can come back while stopped.
        if ((settings as UserSettings).display.hideSystemUi) {
            activity?.setSystemUiVisible(false)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        log("CONFIG ${newConfig.orientation} ${System.currentTimeMillis()}")
        super.onConfigurationChanged(newConfig)
    }
}
