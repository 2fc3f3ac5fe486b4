/*
 * Shows the login choices: site login, phone login and, when Google Play services are available,
 * Google sign-in. From onCreate it observes AuthFragmentModel: a loaded empty account list
 * navigates to successBackId, and any non-null error appears in a snackbar. onViewCreated hides
 * the accounts and IP sections, attaches the accounts adapter and wires each button to a
 * navigation action or to the Google sign-in launcher.
 */
package tv.zaltato.zaltato_me.ui.login

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.Scope
import com.google.android.material.snackbar.Snackbar
import dagger.hilt.android.AndroidEntryPoint
import images.ImageManager
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import login.AccountsAdapter
import settings.Settings as AppSettings
import tv.zaltato.android.R
import tv.zaltato.zaltato_me.databinding.AuthSelectFragmentBinding

@AndroidEntryPoint
class SelectLoginTypeFragment : BaseFragment(R.layout.auth_select_fragment) {
    private val binding by viewBinding(AuthSelectFragmentBinding::bind)
    /**
     * viewModels scopes the model to this fragment, so it survives configuration changes and its
     * profile load runs once per fragment instance.
     */
    private val viewModel: AuthFragmentModel by viewModels()

    @Inject
    lateinit var appSettings: AppSettings

    @Inject
    lateinit var imageManager: ImageManager
    /**
     * Evaluated once on first use; falls back to R.id.to_main when no arguments are present
     * then.
     */
    private val successBackId by lazy { arguments?.getInt("SUCCESS_BACK_ID") ?: R.id.to_main }

    /**
     * Registered in a property initializer because the Activity Result API requires registration
     * before the fragment is started.
     */
    private val signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The state flow starts as null until profiles are loaded, so only a loaded empty list
        // leaves.
        viewModel.uiState.onEach { state ->
            if (state != null && state.isEmpty()) {
                findNavController().navigate(successBackId)
            }
        }.launchIn(lifecycleScope)

        // Collection runs in the fragment's lifecycleScope, so it lasts from onCreate until the
        // fragment itself is destroyed, not just its view.
        viewModel.error.onEach { error ->
            if (error != null) {
                Snackbar.make(binding.root, error.message.orEmpty(), Snackbar.LENGTH_LONG).show()
            }
        }.launchIn(lifecycleScope)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Status 0 is ConnectionResult.SUCCESS; any other status hides the Google button.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == 0) {
            binding.google.visibility = View.VISIBLE
        } else {
            binding.google.visibility = View.GONE
        }

        binding.accountsLayout.isVisible = false
        val adapter = AccountsAdapter(imageManager, {
        })
        binding.accountsList.adapter = adapter
        binding.ipLayout.isVisible = false

        binding.siteLogin.setOnClickListener {
            findNavController().navigate(R.id.to_site_login)
        }
        val currentContext = context
        // The check is repeated with a nullable context; if either check fails the button ends
        // hidden, so it shows and gets a click listener only when both succeed.
        if (currentContext != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(currentContext) == 0) {
            binding.google.setOnClickListener {
                // Each click builds a fresh client and starts its sign-in intent through the
                // launcher registered above.
                signInLauncher.launch(createGoogleSignInClient().signInIntent)
            }
        } else {
            binding.google.isVisible = false
        }
        binding.phoneLogin.setOnClickListener {
            findNavController().navigate(R.id.to_phone_login)
        }
    }

    /**
     * Called only from the click listener while attached, so requireContext does not throw. Adds
     * the email scope to options built from GoogleSignInOptions.DEFAULT_SIGN_IN.
     */
    private fun createGoogleSignInClient(): GoogleSignInClient {
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        builder.requestEmail()
        builder.requestScopes(Scope(Scopes.EMAIL))
        builder.requestId()
        val gso = builder.build()

        return GoogleSignIn.getClient(requireContext(), gso)
    }
}
