/*
 * Shows a media item's details screen: poster, tinted cover, title, HTML description, a meta line,
 * tag chips, back and play buttons, and a row backed by a TagAdapter. The cover, info, buttons and
 * row are revealed by showContent only after two deferreds complete. The first is tied to the
 * fragment's fade enter transition, and the second is handed to the cover's load callback. The
 * view model's contentShown flag outlives the view, so a recreated view reveals the content
 * without the fade. The id of the focused view is saved on pause and focused again on resume.
 */
package tv.zaltato.media_info

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.text.parseAsHtml
import androidx.core.view.isGone
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.transition.ChangeBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.ChangeTransform
import androidx.transition.Fade
import androidx.transition.TransitionSet
import listeners.RowClickListener
import common.SpacingDecoration
import mediainfo.CoverLoadCallback
import mediainfo.MediaInfoClickListener
import mediainfo.MediaInfoViewModel
import mediainfo.TagAdapter
import mediainfo.TagClickListener
import mediainfo.TintTransformation
import mediainfo.TransitionAnchor
import by.kirich1409.viewbindingdelegate.viewBinding
import images.ImageManager
import rowlayout.FocusGravity
import javax.inject.Inject
import metadata.MetaType
import metadata.RowMeta as OttMeta
import metadata.metaLine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import di.Navigator
import tv.zaltato.android.R
import tv.zaltato.media_info.databinding.MediaInfoFragmentBinding
import base.BaseFragment
import tagviews.TagView
import util.colorFromAttr
import images.PosterLoadCallback
import java.util.Locale
import java.util.concurrent.TimeUnit

class MediaInfoFragment : BaseFragment(R.layout.media_info_fragment, 10) {

    val binding by viewBinding(MediaInfoFragmentBinding::bind)

    @Inject
    internal lateinit var imageManager: ImageManager

    @Inject
    internal lateinit var ottMeta: OttMeta

    @Inject
    internal lateinit var navigator: Navigator

    val viewModel by viewModels<MediaInfoViewModel> { defaultViewModelProviderFactory }

    private var focusedViewId: Int? = null

    companion object {
        // Makes the content visible, fading it in when animated, and remembers that it was shown
        @JvmStatic
        fun showContent(fragment: MediaInfoFragment, animate: Boolean) {
            // Each animator goes from the view's current alpha to 1, and the set's one-second
            // duration and decelerating interpolator apply to all four animators.
            if (animate) {
                val set = AnimatorSet()
                set.setDuration(1000L)
                set.interpolator = DecelerateInterpolator()
                set.play(ObjectAnimator.ofFloat(fragment.binding.cover, "alpha", 1.0f))
                    .with(ObjectAnimator.ofFloat(fragment.binding.infoLayout, "alpha", 1.0f))
                    .with(ObjectAnimator.ofFloat(fragment.binding.buttonsLayout, "alpha", 1.0f))
                    .with(ObjectAnimator.ofFloat(fragment.binding.row, "alpha", 1.0f))
                set.start()
            } else {
                fragment.binding.cover.alpha = 1.0f
                fragment.binding.infoLayout.alpha = 1.0f
                fragment.binding.buttonsLayout.alpha = 1.0f
                fragment.binding.row.alpha = 1.0f
            }
            // This is set as soon as either path starts, so it is already true while the fade is
            // still running, not only when it ends.
            fragment.viewModel.contentShown = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Collectors started here run in the fragment's lifecycleScope, so they span the
        // fragment's lifetime rather than each view's. The saved-state flow is only collected when
        // a current back stack entry exists, and it starts at null.
        viewModel.uiState.onEach { state -> }.launchIn(lifecycleScope)
        viewModel.events.onEach { state -> }.launchIn(lifecycleScope)
        findNavController().currentBackStackEntry?.savedStateHandle
            ?.getStateFlow<Int?>("screenshot_position", null)
            ?.onEach { position -> }
            ?.launchIn(lifecycleScope)
        viewModel.relatedItems.onEach { state -> }.launchIn(lifecycleScope)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // A focused view without an id gives View.NO_ID, which findViewById on resume matches to
        // no view, so nothing is focused.
        focusedViewId = requireActivity().currentFocus?.id
    }

    override fun onResume() {
        super.onResume()
        focusedViewId?.let { id ->
            view?.findViewById<View>(id)?.requestFocus()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val coverLoadListener = CompletableDeferred<Unit>()
        val animationCompletionSignal = CompletableDeferred<Unit>()

        // When the content has been shown before, the first signal is completed at once, so only
        // the cover callback's signal is awaited before the instant reveal. Completing the same
        // deferred again further down returns false and has no effect.
        if (viewModel.contentShown) {
            coverLoadListener.complete(Unit)
            lifecycleScope.launch {
                coverLoadListener.await()
                animationCompletionSignal.await()
                showContent(this@MediaInfoFragment, false)
            }
        } else {
            // On the first showing, the enter-transition signal and the cover signal must both
            // complete, in either order, before the one-second fade runs.
            lifecycleScope.launch {
                coverLoadListener.await()
                animationCompletionSignal.await()
                showContent(this@MediaInfoFragment, true)
            }
        }

        val enterTransition = Fade()
        if (savedInstanceState == null) {
            enterTransition.addListener(
                TransitionAnchor(
                    coverLoadListener,
                )
            )
        } else {
            // When state is restored the enter transition is not awaited, so the first signal is
            // completed at once.
            coverLoadListener.complete(Unit)
        }
        setEnterTransition(enterTransition)

        val sharedElementEnterTransition = TransitionSet()
        sharedElementEnterTransition.addTransition(ChangeBounds()).addTransition(ChangeTransform())
            .addTransition(ChangeImageTransform())
        setSharedElementEnterTransition(sharedElementEnterTransition)

        val sharedElementReturnTransition = TransitionSet()
        sharedElementReturnTransition.addTransition(ChangeBounds()).addTransition(ChangeTransform())
            .addTransition(ChangeImageTransform())
        setSharedElementReturnTransition(sharedElementReturnTransition)
        // The enter transition waits for startPostponedEnterTransition, or otherwise starts on its
        // own after two seconds.
        postponeEnterTransition(2000, TimeUnit.MILLISECONDS)
        imageManager.load(binding.poster, viewModel.media.poster, null, PosterLoadCallback(2, this))
        val coverTint = requireContext().colorFromAttr(R.attr.colorCoverTint)
        // The cover is drawn through a TintTransformation with the theme's cover tint color, and
        // its callback holds the second signal that gates showContent.
        imageManager.load(
            binding.cover,
            viewModel.media.cover,
            TintTransformation(coverTint),
            CoverLoadCallback(animationCompletionSignal, 0)
        )
        binding.title.text = viewModel.media.title
        binding.description.text = viewModel.media.description.parseAsHtml()
        binding.meta.text = metaLine(
            requireContext(),
            ottMeta,
            0,
            viewModel.media.year,
            viewModel.media.countries,
            viewModel.media.genres,
            viewModel.media.duration,
            emptyList(),
            viewModel.media.quality
        )

        binding.budgetDues.isGone = true
        binding.metaTags.removeAllViews()

        // Each tag id is converted to Int and looked up, and an id without a matching tag adds no
        // view. Lower-casing uses Locale.ROOT so the label does not change with the device
        // language; for example, a tag named "Drama" is shown as "#drama". Afterwards the tags'
        // parent is hidden when no view was added, which covers both an empty list and a list of
        // only unknown ids.
        viewModel.media.tags
            .takeIf { it.isNotEmpty() }
            ?.forEach { id ->
                ottMeta.find(MetaType.TAG, id.toInt())
                    ?.let { tag ->
                        val tagView = TagView(requireContext())
                        tagView.bind("#" + tag.name.lowercase(Locale.ROOT), tag.color)
                        tagView.setOnClickListener(TagClickListener(this, id.toInt(), tagView, 1))
                        binding.metaTags.addView(tagView)
                    }
            }
        (binding.metaTags.parent as? View)?.isGone = binding.metaTags.childCount == 0

        binding.buttonBack.setOnClickListener(MediaInfoClickListener(this, 0))

        binding.buttonPlay.setOnClickListener(MediaInfoClickListener(this, 1))

        binding.row.focusGravity =
            FocusGravity.SCROLLBAR
        binding.row.adapter = TagAdapter(imageManager)
        binding.row.addItemDecoration(SpacingDecoration(5))
        binding.row.setOnClickListener(RowClickListener(3, this))
    }
}
