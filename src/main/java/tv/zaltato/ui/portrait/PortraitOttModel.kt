/*
 * Holds the portrait screen's state as StateFlows and reloads its content whenever the OTT service
 * emits channels or a playlist. Both subscriptions run in viewModelScope and stop when the model
 * is cleared.
 */
package tv.zaltato.ui.portrait

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import images.ImageManager
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import ott.OttService
import portrait.ChannelInfo
import portrait.SelectionState

class PortraitOttModel @Inject constructor(
    val ottService: OttService,
    private val imageManager: ImageManager
): ViewModel() {

    var updateJob: Job? = null
    var catalog: ChannelInfo? = null
    var items: List<Any> = emptyList()

    private val contentState = MutableStateFlow<List<Any>>(emptyList())
    val content: StateFlow<List<Any>> = contentState.asStateFlow()
    private val loadingState = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = loadingState.asStateFlow()
    private val flagState = MutableStateFlow(false)
    /**
     * It is public and mutable so the UI can set selections directly, while selection is the
     * read-only view of it.
     */
    val selectionState = MutableStateFlow(SelectionState())
    val selection: StateFlow<SelectionState> = selectionState.asStateFlow()

    init {
        ottService.channelsFlow.onEach { reload() }.launchIn(viewModelScope)
        ottService.playlistFlow.onEach { reload() }.launchIn(viewModelScope)
    }

    fun reload() {
        // Cancelling first means that back-to-back triggers, such as a channel emission followed
        // by a playlist emission, leave only the latest reload running.
        updateJob?.cancel()
        updateJob = viewModelScope.launch {
            loadingState.value = true
            contentState.value = items
            loadingState.value = false
        }
    }
}
