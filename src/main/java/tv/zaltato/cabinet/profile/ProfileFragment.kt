/*
 * Hosts the profile screen. onCreate subscribes to the profile and services view models, and
 * onViewCreated wires the click, layout and pre-draw listeners. findNextFocus decides where D-pad
 * focus moves among the poster, profile card, pager pages, tabs and change-profile button. The
 * flows are collected in the fragment's lifecycleScope, which outlives the view, so each handler
 * that touches the binding first checks that a view exists. Poster images are fetched through
 * ImageManager into two bitmap targets, awaited together and turned into a PosterDrawable. When
 * loading fails, the drawable given to setPoster is shown instead.
 */
package tv.zaltato.cabinet.profile

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import com.google.android.material.snackbar.Snackbar
import images.ImageManager
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import poster.PosterDrawable
import poster.PosterState
import profile.BitmapTarget
import profile.PosterSource
import profile.ProfileClickListener
import profile.ProfileLayoutListener
import profile.ProfilePreDrawAction
import profile.SizedBitmapTarget
import tv.zaltato.android.R
import tv.zaltato.cabinet.CabinetFragment
import tv.zaltato.cabinet.databinding.CabinetProfileBinding
import tv.zaltato.cabinet.services.ServicesModel
import util.colorFromAttr
import utils.dp
import utils.loadDrawable as drawableCompat

class ProfileFragment : BaseFragment(R.layout.cabinet_profile, 1) {

    private val binding by viewBinding(CabinetProfileBinding::bind)

    private val profileViewModel: ProfileModel by viewModels()

    private val servicesViewModel: ServicesModel by viewModels()

    /**
     * Registered as a field so it exists before the fragment is started, as the Activity Result
     * API requires. On return, focus goes back to this fragment's view if it has one.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        view?.requestFocus()
    }

    @Inject
    lateinit var imageManager: ImageManager

    private val profileModel
        get() = profileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val operatorColor = requireContext()
            .colorFromAttr(androidx.appcompat.R.attr.colorAccent)

        // A selected packet tints the change-profile icon with the theme accent, and a null packet
        // removes the tint.
        servicesViewModel
            .selectedPacket
            .onEach {
                if (view != null)
                    binding.changeProfile.iconTint = if (it != null) ColorStateList.valueOf(operatorColor) else null
            }
            .launchIn(lifecycleScope)

        profileModel.nameFlow.onEach { name ->
            if (view != null) binding.poster.contentDescription = name
        }.launchIn(lifecycleScope)

        profileModel.posterFlow.onEach {
            if (view != null) reloadPoster(requireContext(), it)
        }.launchIn(lifecycleScope)

        profileModel.changeProfileButtonFlow.onEach {
            if (view != null) {
                binding.changeProfile.icon = requireContext().drawableCompat(it.iconRes)
                binding.changeProfile.setText(it.text)
            }
        }.launchIn(lifecycleScope)

        profileModel.busyFlow.onEach { busy ->
            if (view != null) binding.changeProfile.isEnabled = !busy
        }.launchIn(lifecycleScope)

        // Not guarded here, since showSnackbar checks for a view itself and drops null or empty
        // messages.
        profileModel.errorFlow.onEach {
            showSnackbar(it)
        }.launchIn(lifecycleScope)
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Both deferreds are completed the first time the fragment is shown, resuming anything
     * awaiting them. Later calls leave them as they are.
     */
    override fun onShown() {
        val effectRealignJob = profileModel.effectChannel
        if (!effectRealignJob.isCompleted)
            effectRealignJob.complete(true)
        val servicesJob = servicesViewModel.events
        if (!servicesJob.isCompleted)
            servicesJob.complete(true)
    }

    private var loadJob: Job? = null
    private var poster: Drawable? = null

    /**
     * Stores the fallback drawable. If it changed and a view exists, the poster is reloaded from
     * the current source so the new fallback takes effect.
     */
    fun setPoster(value: Drawable?) {
        if (poster != value) {
            poster = value
            if (view != null) {
                val context = requireContext()
                reloadPoster(context, profileModel.posterFlow.value)
            }
        }
    }

    /**
     * Only the latest request may finish: the previous load and any poster animation are cancelled
     * first. The new job lives in the view's lifecycle scope, so it stops with the view. A null
     * result shows the fallback poster, which may itself be null and clear the image.
     */
    fun reloadPoster(context: Context, source: PosterSource) {
        binding.poster.animate().cancel()
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            binding.poster.setImageDrawable(buildPosterImage(context, source.images) ?: poster)
        }
    }

    suspend fun buildPosterImage(
        context: Context,
        state: PosterState
    ): PosterDrawable? {
        // Both loads are started before awaiting, so they run concurrently. awaitAll fails as soon
        // as either deferred fails.
        val backgroundResult = CompletableDeferred<Bitmap?>()
        val iconResult = CompletableDeferred<Bitmap?>()

        // The icon is requested as a fixed 40dp square.
        val iconWidth = context.dp(40)
        val iconHeight = context.dp(40)

        val iconTarget = SizedBitmapTarget(iconResult, iconWidth, iconHeight)
        val backgroundTarget = BitmapTarget(backgroundResult)
        return try {
            imageManager.load(context, iconTarget, state.iconUrl)
            imageManager.load(context, backgroundTarget, state.backgroundUrl)
            // Results come back in argument order, icon first. They are written into the passed
            // state, which the new PosterDrawable is then built from.
            val (icon, background) = awaitAll(iconResult, backgroundResult)
            state.background = background
            state.icon = icon
            icon?.let {
                val w = icon.width
                val h = icon.height

                // Rounded outline around the icon, padded by half of its height.
                state.iconPath.apply {
                    reset()
                    // For an 80x40 icon, wa is 100 and ha is 60, so l is about 8.3 and t is 5.
                    // Each curve bows one side out to those bounds, starting with the top edge and
                    // going clockwise.
                    val wa = w + h * 0.5f
                    val ha = h + h * 0.5f
                    val t = ha / 12
                    val l = wa / 12
                    setLastPoint(l, t)
                    cubicTo(l, 0f, wa - l, 0f, wa - l, t)
                    cubicTo(wa, t, wa, ha - t, wa - l, ha - t)
                    cubicTo(wa - l, ha, l, ha, l, ha - t)
                    cubicTo(0f, ha - t, 0f, t, l, t)
                    close()
                }
            }
            PosterDrawable(context, state)
        } catch (e: Exception) {
            // On failure or cancellation both targets are released. A failure returns null so the
            // caller falls back to the stored poster.
            imageManager.clear(context, iconTarget)
            imageManager.clear(context, backgroundTarget)
            // Swallowing cancellation would let the cancelled job in reloadPoster go on to set an
            // image.
            if (e is CancellationException) throw e
            null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(binding.root) {
            // Runs once before the root's next draw and is then removed.
            OneShotPreDrawListener.add(this, ProfilePreDrawAction(this, this@ProfileFragment, 0))
            interfaceLayoutListener = ProfileLayoutListener(this@ProfileFragment)
            setOnClickListener(ProfileClickListener(this@ProfileFragment, 0))
            // The root keeps its click listener but never takes focus, leaving focus to its
            // children.
            isFocusable = false
        }

        // Elevation one above the card, so the poster draws over it.
        binding.poster.also { posterView ->
            posterView.elevation = binding.profileCard.elevation + 1
        }

        binding.profileCard.setOnClickListener(ProfileClickListener(this, 1))

        binding.editButton.setOnClickListener(ProfileClickListener(this, 2))

        with(binding.panelTop) {
            // An empty listener makes each panel clickable, so clicks on a panel are consumed
            // there and do not reach the root's listener. Being unfocusable, the panels are
            // skipped by D-pad navigation.
            setOnClickListener { }
            isFocusable = false
        }

        with(binding.panelMiddle) {
            setOnClickListener { }
            isFocusable = false
        }

        with(binding.panelBottom) {
            setOnClickListener { }
            isFocusable = false
        }

        with(binding.changeProfile) {
            // Applies the current button state at once, because the onCreate handler skipped any
            // emission made while no view existed.
            val button = profileModel.changeProfileButtonFlow.value
            icon = requireContext().drawableCompat(button.iconRes)
            setText(button.text)

            setOnClickListener(ProfileClickListener(this@ProfileFragment, 3))
        }

        OneShotPreDrawListener.add(binding.poster, ProfilePreDrawAction(binding.poster, this, 1))

        binding.pager.also {
            // Keeps up to two pages on each side created, so findNextFocus can find neighbouring
            // pages by their "f" + index tag.
            it.offscreenPageLimit = 2
            // Focus goes to page content first and never to the pager itself.
            it.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            it.isFocusable = false
        }
    }

    private fun showSnackbar(message: String?) {
        if (!message.isNullOrEmpty() && view != null)
            Snackbar.make(view!!, message, Snackbar.LENGTH_LONG)
                .show()
    }

    /**
     * Returns the view that should take focus for a D-pad direction, or null when there is none.
     */
    fun findNextFocus(direction: Int): View? = when (direction) {
        View.FOCUS_LEFT -> {
            // On the first page, left moves to the poster if it can take focus, otherwise to the
            // card. Otherwise the previous page is shown and its view asked to take focus, with
            // the same fallback if it refuses. If that page's fragment is not found, the result is
            // null and the page does not change.
            if (binding.pager.currentItem <= 0) {
                if (binding.poster.isFocusable) binding.poster else binding.profileCard
            } else {
                val index = binding.pager.currentItem - 1
                childFragmentManager.findFragmentByTag("f$index")?.view?.let { item ->
                    binding.pager.setCurrentItem(index, true)
                    if (!item.requestFocus()) {
                        if (binding.poster.isFocusable) binding.poster
                        else binding.profileCard
                    } else {
                        item
                    }
                }
            }
        }
        View.FOCUS_RIGHT -> {
            val index = binding.pager.currentItem + 1
            // Past the last page, or when there is no adapter, focus is handed to the parent
            // CabinetFragment: with 3 pages and page 2 current, index 3 triggers this. Otherwise
            // the next page is shown and its view is returned without requesting focus.
            if (index >= (binding.pager.adapter?.itemCount ?: 0)) {
                (parentFragment as? CabinetFragment)?.navigateFocus(View.FOCUS_RIGHT)
            } else {
                childFragmentManager.findFragmentByTag("f$index")?.view?.also { item ->
                    binding.pager.setCurrentItem(index, true)
                }
            }
        }
        // Down goes to the tab that matches the current page.
        View.FOCUS_DOWN -> binding.tabs.getTabAt(binding.pager.currentItem)?.view
        View.FOCUS_UP -> {
            // Up prefers the change-profile button, which is disabled while busy, and then the
            // poster.
            if (binding.changeProfile.isEnabled) binding.changeProfile
            else if (binding.poster.isFocusable) binding.poster
            else null
        }
        else -> null
    }
}
