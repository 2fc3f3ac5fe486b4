/*
 * Holds the state of the channel list screen and edits custom channel lists in the OTT playlist.
 * Read-only state flows expose the available channels, filter sources and whether filtering is on.
 * Search, filtering and list-filter changes go through ChannelFilter refreshes and Reloader
 * requests. Playlist and channel update flows are collected on viewModelScope. moveChannel and
 * toggleChannel mutate a custom list in place and notify the playlist's change listener only when
 * that list is the active filter.
 */
package tv.zaltato.channel_list.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import channelfilter.ChannelFilter
import channelfilter.ChannelFilterItem
import channelfilter.ChannelFilterRecord
import channelfilter.ChannelListModelItem
import channelfilter.EventsCollector
import channelfilter.UpdatesCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.MutableStateFlow as MutableLiveState
import kotlinx.coroutines.flow.StateFlow as ReadOnlyLiveState
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import metadata.RowMeta as OttRepository
import ott.OttService
import reload.Reloader
import metadata.RowMeta
import tv.zaltato.ott.data.PlaylistData

class ChannelListModel(
    val ottService: OttService,
    repository: OttRepository?
) : ViewModel() {
    /**
     * Set by the fragment's startLoading so the first load runs once for the model's lifetime.
     */
    var loaded: Boolean = false

    var listFilterOn: Boolean = false

    val repository: RowMeta? = repository

    val availableChannelsState = MutableStateFlow(ChannelListModelItem(emptyList(), false))
    val availableChannels = availableChannelsState.asStateFlow()

    val filterSourceState: ReadOnlyLiveState<List<ChannelFilterItem>>
    val filteringState: MutableLiveState<Boolean>

    val filteringFlow: ReadOnlyLiveState<Boolean>

    val reloader: Reloader

    val channelFilter: ChannelFilter

    init {
        // The writable source flow stays local to init and is handed only to ChannelFilter;
        // outside code sees it through filterSourceState.
        val filterSource = MutableStateFlow(emptyList<ChannelFilterItem>())
        filterSourceState = filterSource.asStateFlow()
        filteringState = MutableStateFlow(false)
        filteringFlow = filteringState.asStateFlow()
        reloader = Reloader(this)
        // Every argument after the first null-safe one uses !!, so constructing the model throws
        // if ottService.playlist is null.
        channelFilter = ChannelFilter(
            viewModelScope,
            filterSource,
            ottService.playlist?.source,
            ottService.playlist!!,
            ottService.playlist!!,
            ottService.playlist!!
        )

        // Both collections end when viewModelScope is cancelled on clearing the model.
        ottService.playlistFlow.onEach(UpdatesCollector(this, null)).launchIn(viewModelScope)
        ottService.channelsFlow.onEach(EventsCollector(this, null)).launchIn(viewModelScope)
    }

    fun setSearchQuery(q: String?) {
        // The filter refreshes only on a changed query, but a reload is requested every time;
        // repeating "news" twice refreshes once and reloads twice.
        if (channelFilter.query != q) {
            channelFilter.query = q
            channelFilter.refresh()
        }
        reloader.request(false)
    }

    fun setFiltering(f: Boolean) {
        with(filteringState) {
            // Only a true-to-false switch clears selections: every selected ChannelFilterRecord is
            // deselected and the filter refreshes once if any changed; turning filtering on keeps
            // existing selections.
            if (value && !f) {
                var changed = false
                channelFilter.items.forEach { item ->
                    if (item is ChannelFilterRecord && item.selected) {
                        item.selected = false
                        changed = true
                    }
                }

                if (changed) {
                    channelFilter.refresh()
                }
            }
            value = f
        }
    }

    fun setListFilter(f: Boolean) {
        // Requests a reload only when the flag actually changes.
        if (listFilterOn != f) {
            listFilterOn = f
            reloader.request(false)
        }
    }

    fun moveChannel(channelId: Int, direction: Int, listId: Long) {
        val playlist = ottService.playlist!!
        val customLists = playlist.customLists
        var hasMoved = false
        customLists.entries.firstOrNull {
            it.id == listId
        }?.let { entry ->
            val channels = customLists.channelLists[entry.id]
            if (channels != null) {
                // The target starts one step away in the given direction and skips positions whose
                // channel is missing from customLists.channels. With [5,7,9] and 7 missing, moving
                // 5 by +1 skips index 1 to reach 2; after removal [7,9] it is inserted at 2,
                // giving [7,9,5]. Moving 9 by -1 reaches 0 and gives [9,5,7].
                var targetIndex = channels.indexOf(channelId) + direction
                // step past positions whose channel is not in customLists.channels
                while (targetIndex >= 0 && targetIndex < channels.size && !customLists.channels.contains(channels[targetIndex])) {
                    targetIndex += direction
                }
                // Running off either end leaves the list unchanged and hasMoved false.
                if (targetIndex < 0 || targetIndex >= channels.size) {
                    return@let
                }

                channels.remove(channelId)
                channels.add(targetIndex, channelId)
                hasMoved = true
            }
        }

        if (hasMoved) {
            val filter = playlist.filter
            if (filter is PlaylistData.Filter.CustomList && filter.id == listId) {
                playlist.changeListener?.handler?.notifyChanged()
            }
        }
    }

    // returns true if added
    fun toggleChannel(id: Int, listId: Long): Boolean {
        val playlist = ottService.playlist!!
        val customLists = playlist.customLists
        var stateChanged = false
        customLists.entries.firstOrNull { it.id == listId }?.let { entry ->
            val channels = customLists.channelLists[entry.id]
            if (channels != null) {
                // Removal returns false, same as an unknown list id; only an added id returns
                // true.
                if (channels.contains(id)) {
                    channels.remove(id)
                } else {
                    channels.add(id)
                    stateChanged = true
                }
            }
        }
        val filter = playlist.filter
        // Notifies whenever this list is the active filter, even if no entry matched and nothing
        // changed.
        if (filter is PlaylistData.Filter.CustomList && filter.id == listId) {
            playlist.changeListener?.handler?.notifyChanged()
        }
        return stateChanged
    }
}
