/*
 * Runs one authorization chosen by the "TYPE" argument: password, Facebook token, Google code,
 * account id or IP. onCreateAnimation starts it at once when the fragment enters without an
 * animation; otherwise it loads the animation and attaches a ProcessAnimationListener. Each
 * request is launched in the view model's scope, which outlives the fragment's view.
 */
package tv.zaltato.zaltato_me.ui.process

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import by.kirich1409.viewbindingdelegate.viewBinding
import javax.inject.Inject
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.launchIn
import di.ViewModelFactory
import tv.zaltato.android.R
import tv.zaltato.zaltato_me.databinding.ProcessAuthBinding
import base.BaseFragment
import login.ProcessViewModel
import login.authAccount
import login.authFacebook
import login.authGoogle
import login.authIp
import login.authPassword
import login.ProcessAnimationListener

class ProcessFragment : BaseFragment(R.layout.process_auth, 8) {

    @Inject
    internal lateinit var viewModelFactory: ViewModelFactory

    private val binding by viewBinding(ProcessAuthBinding::bind)

    val viewModel by viewModels<ProcessViewModel> { viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.authResult.onEach { state ->
        }.launchIn(lifecycleScope)
        // This is set in every onCreate, so a recreated fragment gives the view model, which
        // outlives it, the current activity.
        viewModel.activity = requireActivity()
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        var animation: Animation? = null
        when (enter) {
            true -> {
                // nextAnim is 0 when no animation resource was set for this transaction, so
                // nothing is loaded and authorization starts directly.
                if (nextAnim != 0) {
                    animation = AnimationUtils.loadAnimation(requireContext(), nextAnim)
                    animation.setAnimationListener(ProcessAnimationListener(this, 6))
                } else {
                    startAuthByType()
                }
            }

            false -> animation = super.onCreateAnimation(transit, enter, nextAnim)
        }
        return animation
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    // Starts the authorization that matches the "TYPE" argument
    fun startAuthByType() {
        // A missing "TYPE" falls into the else branch and throws IllegalStateException, as does
        // any unlisted value. Each branch reads its required extra with !!, so a missing one
        // throws NullPointerException before anything is recorded or launched.
        when (requireArguments().getString("TYPE")) {
            "PASSWORD" -> viewModel.run {
                val login = requireArguments().getString("LOGIN")!!
                val password = requireArguments().getString("PASSWORD")!!
                // The authorization method codes recorded per branch are password 3, Facebook 2,
                // Google 1 and IP 4; the account branch records none.
                user.stats.authMethod.update(3)
                // The request is launched in viewModelScope, so it keeps running if the fragment
                // is recreated and is cancelled only when the view model is cleared.
                viewModelScope.launch {
                    authPassword(login, password)
                }
            }

            "FACEBOOK" -> viewModel.run {
                val token = requireArguments().getString("TOKEN")!!
                user.stats.authMethod.update(2)
                viewModelScope.launch {
                    authFacebook(token)
                }
            }

            "GOOGLE" -> viewModel.run {
                val code = requireArguments().getString("CODE")!!
                user.stats.authMethod.update(1)
                viewModelScope.launch {
                    authGoogle(code)
                }
            }

            "ACCOUNT" -> viewModel.run {
                val id = requireArguments().getString("ID")!!
                viewModelScope.launch {
                    viewModel.authAccount(id)
                }
            }

            "IP" -> viewModel.run {
                user.stats.authMethod.update(4)
                viewModelScope.launch {
                    viewModel.authIp()
                }
            }

            else -> throw IllegalStateException("Unknown type")
        }
    }
}
