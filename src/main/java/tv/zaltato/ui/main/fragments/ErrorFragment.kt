/*
 * Shows an error message passed in the fragment arguments and offers buttons to quit the activity
 * or go to the dashboard. The shared autoOpenAuth setting acts as a one-shot flag: when it is set,
 * this screen forwards to authentication the next time it starts.
 */
package tv.zaltato.ui.main.fragments

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import by.kirich1409.viewbindingdelegate.viewBinding
import settings.Settings
import javax.inject.Inject
import tv.zaltato.android.R
import tv.zaltato.ui.databinding.MainErrorFragmentBinding
import base.BaseFragment

class ErrorFragment: BaseFragment(R.layout.main_error_fragment) {

    private val binding by viewBinding(MainErrorFragmentBinding::bind)

    @Inject
    lateinit var settings: Settings

    override fun onStart() {
        super.onStart()
        val nav = findNavController()
        if(settings.autoOpenAuth) {
            // The flag is cleared before navigating, so the redirect happens once each time the
            // flag is set rather than on every later start.
            settings.autoOpenAuth = false
            nav.navigate(R.id.to_auth)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        binding.errorText.text = arguments?.getString("ERROR")
        binding.refreshButton.setOnClickListener {
        }

        binding.quitButton.setOnClickListener {
            requireActivity().finish()
        }

        binding.exitToAuthButton.setOnClickListener {
            settings.autoOpenAuth = true
            findNavController().navigate(R.id.to_dashboard)
        }
    }
}
