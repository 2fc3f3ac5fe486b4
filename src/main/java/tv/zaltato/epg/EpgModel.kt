/*
 * Holds the guide screen's state as a ViewModel. State flows for the playlist, the selected item
 * and the selected event feed an EpgAdapter, and program flows from the repository are pushed into
 * that adapter. A change to the current playlist or to the channel cache restarts the program
 * collection. The service's active state starts or stops collecting live updates into the cache,
 * and the loading and enabled flags are exposed as read-only flows.
 */
package tv.zaltato.epg

import adapter.EpgAdapter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import epgsource.ChannelCache
import epg.EpgRepository

import epg.EpgRepository as EpgRepositoryImpl

import guide.CheckableItem

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import metadata.RowMeta as OttRowMeta
import ott.OttService

import playlist.FilterEntry
import playlist.FilterGroup

import metadata.RowMeta

import kotlinx.coroutines.flow.launchIn

class EpgModel(
    private val ottService: OttService,
    private val epg: EpgRepository,
    dataSource: OttRowMeta,
) : ViewModel() {

    private val dataSource: RowMeta = dataSource

    private var isReady = false
    private var collectJob: Job? = null
    private var collecting = false
    private var refreshJob: Job? = null

    /**
     * The cache calls refresh on every change, so updates collected into it in updateCollecting
     * also restart the program flow.
     */
    private val channelCache = (epg as EpgRepositoryImpl).let { ChannelCache(it.programs, it.channels) }
        .apply { onChanged = { refresh() } }
    private val oldFraction = MutableStateFlow(0f).asStateFlow()
    private val selectionState = MutableStateFlow(emptyList<Long>())
    val selection = selectionState.asStateFlow()
    private val programState = MutableStateFlow(ottService.playlists!!.current)

    // Id of the selected playlist item, if the playlist has a selection
    private val startTimeState = MutableStateFlow(
        if (ottService.playlists!!.hasSelection()) {
            ottService.playlists!!.items().firstOrNull { it.selected }?.id
        } else {
            null
        }
    )
    private val selectedEvent = MutableStateFlow<Any?>(null)
    private val channelSelectionState = MutableStateFlow(emptyList<Long>())
    private val channelSelection = channelSelectionState.asStateFlow()
    val epgAdapter = EpgAdapter(
        viewModelScope,
        channelSelectionState,
        programState,
        ottService.playlists!!.items(),
        startTimeState,
        // The adapter gets its own copy of the filter group
        ottService.playlists?.filter?.let { filter ->
            val group = filter.group
            FilterGroup(
                group.title,
                group.entries.map { FilterEntry(it.id, it.key, it.name, it.selected, it.list, it.extras) },
            )
        },
        selectedEvent,
        channelCache,
        dataSource,
    )
    private val enabledState = MutableStateFlow(false)
    val enabled = enabledState.asStateFlow()
    private val loadingState = MutableStateFlow(false)
    val loading = loadingState.asStateFlow()

    init {
        // A StateFlow delivers its current value as soon as collection starts, so this also runs
        // the first refresh when the model is created.
        programState.onEach { refresh() }.launchIn(viewModelScope)
        startTimeState.onEach { epgAdapter.reload() }.launchIn(viewModelScope)
        selectedEvent.onEach { epgAdapter.notifyItemType(2) }.launchIn(viewModelScope)
        ottService.activeState.onEach { updateCollecting(it) }.launchIn(viewModelScope)
    }

    private fun refresh() {
        // Only one program collection runs at a time, so each call cancels the previous job before
        // starting a new one.
        refreshJob?.cancel(null)
        refreshJob = viewModelScope.launch {
            // onCompletion also fires on error or cancellation. isReady keeps loading untouched
            // until the first emission has arrived, so a job cancelled before any data leaves it
            // alone.
            epg.flow(programState.value, selection.value, oldFraction.value).onCompletion {
                if (isReady) loadingState.value = false
            }.collectLatest {
                isReady = true
                loadingState.value = true
                epgAdapter.submit(it)
            }
        }
    }

    fun setEnabled(checked: Boolean) {
        // Only the change from enabled to disabled clears checks, and the adapter is notified
        // once, only if some item was actually checked.
        if (enabledState.value && !checked) {
            if (epgAdapter.items.any { (it as? CheckableItem)?.checked == true }) {
                epgAdapter.items.forEach {
                    (it as? CheckableItem)?.checked = false
                }
                epgAdapter.notifyChanged()
            }
        }
        enabledState.value = checked
    }

    private fun updateCollecting(collecting: Boolean) {
        // A repeated value is ignored, so an active state emitted twice does not restart the
        // collection.
        if (this.collecting != collecting) {
            collectJob?.cancel(null)
            this.collecting = collecting
            if (collecting) {
                collectJob = viewModelScope.launch {
                    epg.updates().collect {
                        // While loading is true, incoming data replaces the whole cache. Otherwise
                        // it is merged in with plusAssign.
                        if (loadingState.value) channelCache.replaceAll(it)
                        else channelCache += it
                    }
                }
            } else loadingState.value = false
        }
    }
}
