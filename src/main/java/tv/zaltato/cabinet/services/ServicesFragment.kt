/*
 * Runs the services screen. In onCreate it subscribes collectors to the model's selected-packet,
 * error and loading flows in lifecycleScope, so they start before onViewCreated runs and last for
 * the fragment rather than its view. Once the view exists, it wires click handling on the slider
 * and the button. On exit it completes the model's pending events deferred. The companion helper
 * sets a theme-tinted error drawable on the error icon.
 */
package tv.zaltato.cabinet.services

import viewbinding.CabinetServicesBinding
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import by.kirich1409.viewbindingdelegate.viewBinding
import base.BaseFragment
import images.ImageManager
import servicespage.ServicesClickListener
import servicespage.errorCollector
import servicespage.loadingCollector
import servicespage.selectedPacketCollector
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import tv.zaltato.android.R
import util.colorFromAttr

class ServicesFragment : BaseFragment(R.layout.cabinet_services, 2) {
    
    lateinit var imageManager: ImageManager
    private val binding by viewBinding(CabinetServicesBinding::bind)
    private val viewModel: ServicesModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.selectedPacket.onEach(selectedPacketCollector(this)).launchIn(lifecycleScope)
        viewModel.error.onEach(errorCollector(this)).launchIn(lifecycleScope)
        viewModel.loading.onEach(loadingCollector(this)).launchIn(lifecycleScope)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every layout change of the slider, including a resize, runs layoutAsNewParent on the
        // button.
        binding.slider.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            binding.button.layoutAsNewParent()
        }
        binding.slider.setOnClickListener(ServicesClickListener(this, 0))
        // ServicesSlider makes itself focusable in its constructor at inflation time, so this
        // later assignment wins and keeps the slider out of focus traversal.
        binding.slider.isFocusable = false
        binding.button.setOnClickListener(ServicesClickListener(this, 1))
    }

    override fun onExit() {
        viewModel.events.let {
            // Completes the deferred with true only on the first exit; later exits find it
            // completed and do nothing.
            if (!it.isCompleted) {
                it.complete(true)
            }
        }
    }

    companion object {
        fun setErrorIcon(fragment: ServicesFragment) = with(fragment) {
            // mutate() gives this drawable its own state, so the tint does not change other users
            // of the same resource. The !! throws if the resource cannot be resolved.
            binding.errorIcon.setImageDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_error_outline)!!
                    .mutate().also {
                        DrawableCompat.setTint(it, requireContext().colorFromAttr(R.attr.colorMain))
                    }
            )
        }
    }
}
