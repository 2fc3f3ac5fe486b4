/*
 * Hosts the cabinet screen, where a content container and a side panel are placed horizontally
 * through translationX from the view model's offset. onCreate collects the view model's
 * navigation, focus, offset and close flows in the fragment's lifecycleScope, so they are
 * collected from creation rather than only while a view exists. layoutPanels recomputes both
 * translations and runs after root layout changes, before the first draw, on panel callbacks and
 * on offset emissions. navigateFocus turns directional focus requests into view-model moves,
 * navigation, or a view to focus.
 */
package tv.zaltato.cabinet

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.activity.OnBackPressedCallback
import androidx.core.view.doOnPreDraw
import androidx.core.view.marginStart
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import cabinet.CabinetViewModel
import cabinet.NavigationAction
import cabinet.TransitionAware
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import presentation.CabinetPresenter
import tv.zaltato.android.R
import tv.zaltato.cabinet.databinding.ModuleCabinetFragmentBinding

class CabinetFragment : BaseFragment(R.layout.module_cabinet_fragment, 1) {

    private val binding by viewBinding(ModuleCabinetFragmentBinding::bind)

    private val viewModel: CabinetViewModel by viewModels { defaultViewModelProviderFactory }

    lateinit var presenter: CabinetPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses go to the view model instead of popping directly, and its decision comes
        // back through the navigation or close flows.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                viewModel.onCloseFromCabinetPage()
            }
        })

        // Listen to navigation events from ViewModel
        viewModel.navigation
            .onEach { action ->
                when (action) {
                    is NavigationAction.Navigate -> {
                        // navigate throws IllegalArgumentException when the destination cannot be
                        // reached from the current graph position, which triggers the fallback
                        // below.
                        try {
                            findNavController().navigate(action.destination)
                        } catch (e: IllegalArgumentException) {
                            // Can't find destination in the current nav graph, navigate over the full graph
                            findNavController().graph.findNode(R.id.full_graph)?.let {
                                // The inclusive popUpTo removes the full_graph entry and
                                // everything above it from the back stack; if that node is not
                                // found, the action is dropped.
                                findNavController().navigate(action.destination, null, NavOptions.Builder().setPopUpTo(it.id, true).build())
                            }
                        }
                    }

                    is NavigationAction.PopBackstack -> {
                        // navigateUp returns false when there is nothing to go up to, so the whole
                        // task affinity is finished instead.
                        if (!findNavController().navigateUp()) {
                            requireActivity().finishAffinity()
                        }
                    }
                    is NavigationAction.Close -> {
                        if (!findNavController().navigateUp()) {
                            // Goes to the topmost enabled back callback, or to the activity's
                            // default handling if there is none.
                            requireActivity().onBackPressedDispatcher.onBackPressed()
                        }
                    }
                }
            }
            .launchIn(lifecycleScope)

        // Listen to navigation focus events from ViewModel
        viewModel.focus
            .onEach {
                binding.cabinetPanel.moveFocus(it)

                // The listener is replaced on every emission, so only the latest one is kept.
                binding.cabinetPanel.onAreFocusableUpdate = {
                    layoutPanels()
                }
            }.launchIn(lifecycleScope)

        // Listen to panel offset events from ViewModel
        viewModel.offset
            .onEach {
                // Offset can emit before the view exists or after it is destroyed, and
                // layoutPanels needs binding.
                if (view != null) layoutPanels()

            }.launchIn(lifecycleScope)

        // Listen to close events from ViewModel
        viewModel.close.onEach {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }.launchIn(lifecycleScope)
    }

    /**
     * Tells the topmost child implementing TransitionAware that the enter transition has started:
     * right away when there is no animation resource, otherwise once the animation ends. Exits use
     * the default.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (enter) {
            if (nextAnim == 0) {
                (childFragmentManager.fragments.lastOrNull() as? TransitionAware)?.onTransitionStart()
            } else {
                return AnimationUtils.loadAnimation(context, nextAnim).apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {
                        }

                        override fun onAnimationEnd(animation: Animation) {
                            (childFragmentManager.fragments.lastOrNull() as? TransitionAware)?.onTransitionStart()
                        }

                        override fun onAnimationRepeat(animation: Animation) {
                        }
                    })
                }
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            layoutPanels()
        }

        // Runs once before the first frame so that real widths are used before anything is
        // visible.
        binding.root.doOnPreDraw {
            layoutPanels()
        }

        binding.cabinetPanel.setListener {
            layoutPanels()
        }

        binding.cabinetPanel.isReversed = true
    }

    private fun layoutPanels() {
        // With marginStart 40 and panel width 300, offset 0 leaves the container in place and
        // offset 1 shifts it by -260; the panel then follows the container's shifted right edge.
        binding.cabinetContainer.translationX =
            viewModel.offset.value * (binding.cabinetContainer.marginStart - binding.cabinetPanel.width).toFloat()
        binding.cabinetPanel.translationX = binding.cabinetContainer.right.toFloat() + binding.cabinetContainer.translationX
    }

    /**
     * Returns a view to focus, or null when the request was passed to the view model or navigation
     * or was not handled. In touch mode right closes the cabinet; otherwise right returns the
     * panel and left returns null.
     */
    fun navigateFocus(direction: Int): View? {
        if (view?.isInTouchMode == true) {
            when (direction) {
                View.FOCUS_DOWN -> {
                    viewModel.moveDown()
                }

                View.FOCUS_UP -> {
                    viewModel.moveUp()
                }

                View.FOCUS_LEFT -> {
                    viewModel.moveLeft(true)
                }

                View.FOCUS_RIGHT -> {
                    // Close cabinet
                    findNavController().navigateUp()
                }
            }
        } else {
            when (direction) {
                View.FOCUS_UP -> {
                    viewModel.moveUp()
                }
                View.FOCUS_RIGHT -> {
                    // Move focus to the cabinet panel
                    return binding.cabinetPanel
                }
                View.FOCUS_DOWN -> {
                    viewModel.moveDown()
                }
            }
        }

        return null
    }
}
