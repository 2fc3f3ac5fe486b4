/*
 * Hosts a channel list screen that shows only while the OTT service is available and otherwise
 * navigates back. onCreate builds the adapter and starts collecting three view-model flows on the
 * fragment lifecycle. onViewCreated wires the recycler, drawer button and input handlers. Loading
 * begins through startLoading, reached either from onCreateAnimation when the fragment enters
 * without an animation resource, or from onViewCreated when state is restored. Search callbacks
 * pass the query to the view model.
 */
package tv.zaltato.channel_list

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import channellist.ChannelListFragmentKey
import channellist.ChannelListFragmentTouch
import channellist.ChannelsCollector
import channellist.FilterSourceCollector
import channellist.FilteringCollector
import channels.ChannelAdapter
import channels.ChannelListFragmentDecoration
import channels.ChannelListFragmentItemTouch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import settings.Settings
import settings.UserSettings
import images.ImageManager
import listeners.DescriptionListener
import listeners.FragmentAnimationListener
import ott.OttService
import playback.PlaybackDataModel
import rowlayout.FocusGravity
import rowlayout.Orientation
import finder.SearchListener
import tv.zaltato.android.R
import tv.zaltato.channel_list.data.ChannelListModel
import tv.zaltato.channel_list.databinding.ListFragmentBinding
import tv.zaltato.module.row.v2.RowLayoutManagerSystem as RowLayoutManager
import utils.setFullscreenMode as applyActivityMode

class ChannelListFragment : BaseFragment(R.layout.list_fragment, 3), SearchListener {
    lateinit var channelAdapter: ChannelAdapter
    lateinit var imageManager: ImageManager
    lateinit var settings: Settings
    lateinit var ottService: OttService

    /**
     * True once this fragment instance has called startLoading; viewModel.loaded outlives fragment
     * recreation, so the two flags guard different scopes.
     */
    var modelLoaded = false

    val binding by viewBinding(ListFragmentBinding::bind)
    val viewModel: ChannelListModel by viewModels()

    fun startLoading() {
        modelLoaded = true
        // The view model survives recreation, so a reload and filter refresh run once per model,
        // not once per fragment.
        if (!viewModel.loaded) {
            viewModel.loaded = true
            viewModel.reloader.request(true)
            viewModel.channelFilter.refresh()
        }
    }

    override fun onTextChanged(string: String) {}

    override fun onSearch(s: String?) {
        if (!ottService.isAvailable()) {
            return
        }

        viewModel.setSearchQuery(s)
    }

    override fun onClearSearch() {
        if (!ottService.isAvailable()) {
            return
        }

        // Clearing search is sent as an empty string, not null, so it compares unequal to a null
        // query in setSearchQuery.
        viewModel.setSearchQuery("")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.applyActivityMode(true)

        // Returning here leaves channelAdapter uninitialized, which is why onViewCreated and the
        // search callbacks check availability before touching the adapter or model.
        if (!ottService.isAvailable()) {
            findNavController().navigateUp()
            return
        }

        // Requires settings to be a UserSettings; the cast throws otherwise.
        channelAdapter = ChannelAdapter(imageManager, (settings as UserSettings).channelListSettings.option.get())

        // Collected on the fragment's lifecycleScope rather than the view lifecycle, so these
        // collectors run from onCreate until the fragment is destroyed.
        viewModel.availableChannels.onEach(ChannelsCollector(this, null)).launchIn(lifecycleScope)
        viewModel.filterSourceState.onEach(FilterSourceCollector(this, null)).launchIn(lifecycleScope)
        viewModel.filteringFlow.onEach(FilteringCollector(this, null)).launchIn(lifecycleScope)
    }


    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (enter) {
            // With an enter animation resource, the animation gets a listener and loading is not
            // started here; only an enter without an animation starts loading directly.
            if (nextAnim != 0) {
                val anim = AnimationUtils.loadAnimation(context, nextAnim)
                anim.setAnimationListener(FragmentAnimationListener(this, 3))
                return anim
            }
            if (!modelLoaded && ottService.isAvailable()) {
                startLoading()
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!ottService.isAvailable()) {
            return
        }

        with(binding) {
            // Toggles filtering from the flow's current value, so each click flips it.
            drawerButton.setOnClickListener { viewModel.setFiltering(!viewModel.filteringFlow.value) }
            drawerButton.setFocusable(false)
        }

        with(binding.recycler) {
            adapter = channelAdapter
            focusGravity = FocusGravity.SCROLLBAR
            setShowHover(false)
            setClickOnlyFocus(false)
            val decoration = ChannelListFragmentDecoration(requireContext(), 1.0f, null, 0)
            configureScroll(Orientation.VERTICAL, false, decoration)
            (layoutManager as RowLayoutManager).also {
                it.prepare()
                it.duration = 300
            }

            setOnClickListener(PlaybackDataModel(1, this@ChannelListFragment))

            // The same decoration instance goes to the touch and key handlers, so all of them see
            // one shared decoration state.
            addOnItemTouchListener(
                ChannelListFragmentItemTouch(
                    requireContext(),
                    ChannelListFragmentTouch(this, this@ChannelListFragment, decoration, 0)
                )
            )
            setOnKeyListener(ChannelListFragmentKey(this, this@ChannelListFragment, decoration))
        }

        binding.description.setOnClickListener(DescriptionListener(this, 2))

        // When restored from saved state, loading starts here; the view model's loaded flag stops
        // a retained model from reloading.
        if (savedInstanceState != null) {
            startLoading()
        }
    }
}
