package tv.zaltato.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import epg.EpgEntry
import epg.EpgRepository
import epg.Styleable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job as CancellableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import images.ImageManager
import metadata.RowMeta
import ott.OttService as LifecycleOwner
import ott.OttService
import ott.OttService as StateRepository
import ott.OttService.ListEntry as ChannelListItem
import ott.OttState

import playerui.DataState
import playerui.PendingState
import playerui.PlayerRow
import playerui.StatusState

import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data

/**
 * Модель представления данных OTT-плейлиста в главном плеере.
 *
 * Загружает программы телепередач, отслеживает выбранный канал,
 * обрабатывает переключение каналов и программ.
 *
 * @param ottService Сервис работы с OTT-данными и плейлистами
 * @param epg Репозиторий EPG-данных
 * @param repository Репозиторий состояния данных
 */
class MainPlayerOttDataModel(
    val ottService: OttService,
    val epg: EpgRepository,
    repository: LifecycleOwner
) : ViewModel(), Styleable {
    override fun onEpgUpdated(order: Int) {
        // A negative order always reloads; a non-negative one reloads only when it matches
        // lastIndex.
        if (order >= 0 && lastIndex != order) {
            return
        }
        loadPrograms(order, false)
    }

    override fun onEpgReset() {}

    override fun onCleared() {
        // Pairs with registerObserver in init, so the repository stops calling back into a cleared
        // model.
        epg.unregisterObserver(this)
        loadJob?.cancel(null)
    }

    val repository: StateRepository = repository

    val dataState = MutableStateFlow("")
    val dataFlow = dataState.asStateFlow()
    val titleState = MutableStateFlow<List<String>>(emptyList())
    val titleFlow = titleState.asStateFlow()
    val statusState = MutableStateFlow(DataState(
        emptyList(),
        true
    ))
    val statusFlow = statusState.asStateFlow()
    val pageState = MutableStateFlow(StatusState())
    val pageFlow = pageState.asStateFlow()
    val focusState = MutableStateFlow<ChannelListItem?>(null)
    val focusFlow = focusState.asStateFlow()
    val pendingState = MutableStateFlow<PendingState?>(null)
    val pendingFlow = pendingState.asStateFlow()
    val pendingQueue = MutableStateFlow(
        PendingState(
            -1,
            false,
            false
        )
    )
    val pendingQueueFlow = pendingQueue.asStateFlow()

    val timeout = 60000
    var lastIndex = 0
    var loadJob: CancellableJob? = null

    var focusedIndex = -1
    var programsJob: CancellableJob? = null
    var selectedId: Int? = null
    var selectionJob: CancellableJob? = null

    private val channelState = MutableStateFlow<Channel?>(Data.getInstance().activeChannel)
    private val rowsState = MutableStateFlow(PlayerRow(-1, emptyList()))
    private val currentState = MutableStateFlow<EpgEntry?>(null)
    private val archiveState = MutableStateFlow(false)
    private val history = MutableStateFlow<List<EpgEntry>>(emptyList())

    init {
        epg.registerObserver(this)
        // A new list or filter: the list's channels.
        ottService.playlistFlow.onEach { statusState.value = DataState(ottService.channelList(), false) }.launchIn(viewModelScope)
        // The packet's channels changed: their programmes again.
        ottService.channelsFlow.onEach { loadPrograms(-1, true) }.launchIn(viewModelScope)
        // The data's state: loading, or ready with its list and active channel.
        repository.changes.onEach { state ->
            if (state == OttState.READY) {
                statusState.value = DataState(ottService.channelList(), false)
                channelState.value = Data.getInstance().activeChannel
                loadPrograms(-1, false)
            } else statusState.value = DataState(emptyList(), true)
        }.launchIn(viewModelScope)
    }

    fun loadPrograms(order: Int, reload: Boolean) {
        // The previous load is cancelled, so at most one program load is tracked.
        loadJob?.cancel(null)
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            // The programmes of the channel playing, unless they are shown already and no reload is asked.
            lastIndex = order
            val id = channelState.value?.id ?: return@launch
            if (reload || rowsState.value.channelId != id) rowsState.value = PlayerRow(id, epg.dayPrograms(id))
            currentState.value = rowsState.value.items.firstOrNull { it.status is epg.LiveStatus }
        }
    }

    fun selectNext(switchNow: Boolean, wrapAround: Boolean) {
        ottService.channelList().takeIf(List<*>::isNotEmpty)?.let { arr ->
            val id = selectedId ?: ottService.currentChannelId()
            var index = arr.indexOfFirst { it.channel.id == id }
            // An id missing from the list gives index -1, so the first channel is picked. At the
            // end, the selection either wraps to the first channel or returns unchanged.
            val next = arr.getOrNull(index + 1)?.channel?.id ?: if (wrapAround) arr.first().channel.id else return
            // With switchNow, an already pending selectedId is switched to as is, not advanced,
            // and the selection is then cleared.
            val assign = if (switchNow) {
                selectChannel(selectedId ?: next)
                null
            } else next
            setSelectedChannel(assign)
        }
    }

    fun selectPrevious(switchNow: Boolean, wrapAround: Boolean) {
        ottService.channelList().takeIf(List<*>::isNotEmpty)?.let { arr ->
            val id = selectedId ?: ottService.currentChannelId()
            var index = arr.indexOfFirst { it.channel.id == id }
            // At index 0, or when the id is missing (index -2), getOrNull gives null, so the
            // selection wraps to the last channel or returns.
            val next = arr.getOrNull(index - 1)?.channel?.id ?: if (wrapAround) arr.last().channel.id else return
            val assign = if (switchNow) {
                selectChannel(selectedId ?: next)
                null
            } else next
            setSelectedChannel(assign)
        }
    }

    fun selectEntry(id: Int) {
        ottService.playlist?.let { playlist ->
            playlist.info?.entries?.filterValues { it.groupId == id }?.keys?.firstOrNull { it != null }?.let(playlist::select)
        }
        pendingState.value = null
    }

    fun setSelectedChannel(id: Int?) {
        // Repeating the same id does nothing. Passing null cancels the pending job and launches
        // none.
        if (selectedId != id) {
            selectionJob?.cancel(null)
            pendingState.value = null
            selectedId = id
            id?.let {
                selectionJob = viewModelScope.launch {
                    // The chosen channel waits a moment, so that several presses make one switch.
                    pendingState.value = PendingState(it, true, false)
                    delay(SELECT_DELAY)
                    selectChannel(it)
                    selectedId = null
                    pendingState.value = null
                }
            }
        }
    }

    /** The channel to play: the active one, then each switch. */
    val channel = channelState.filterNotNull()

    /** The row under the player: the channel's programmes of the day. */
    val rows = rowsState.asStateFlow()

    /** The programme on air on the channel. */
    val currentProgram = currentState.asStateFlow()

    /** Whether the archive (the programmes' row) is open. */
    val archive = archiveState.asStateFlow()

    /** The channel's logo. */
    val logo = channelState.map { it?.let { channel -> ImageManager().getLogo(channel.id) } }

    /** The player's stream choices, and how many there are. */
    val streams = ottService.streams.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val streamsCount get() = streams.value.size

    /** The position in the stream playing, ms. */
    val position = MutableStateFlow(0L)

    /** The player's last event or error code. */
    val playerEvent = MutableStateFlow<Int?>(null)

    /** Whether the stream's state hint shows; null until first asked. */
    val stateHint = MutableStateFlow<Boolean?>(null)

    private fun selectChannel(id: Int) {
        ottService.switchChannel(id)
        channelState.value = Data.getInstance().activeChannel
        loadPrograms(-1, false)
    }

    fun nextChannel() = selectNext(true, true)
    fun previousChannel() = selectPrevious(true, true)

    fun openArchive() {
        archiveState.value = true
        loadPrograms(lastIndex, false)
    }

    fun reload() {
        channelState.value = Data.getInstance().activeChannel
        loadPrograms(-1, true)
    }

    /** New meta (tag names): the row is shown again. */
    fun updateMeta(meta: RowMeta) {
        rowsState.value = rowsState.value.copy()
    }

    fun updatePosition(value: Long) {
        position.value = value
    }

    /** A player event shows the state hint. */
    fun onPlayerEvent(event: Int) {
        playerEvent.value = event
        workStateHint(true)
    }

    fun workStateHint(show: Boolean) {
        stateHint.value = show
    }

    /** Follows [program]: when it ends (with none, after [timeout] ms), the programmes are read again. */
    fun workProgramTracking(program: EpgEntry?) {
        programsJob?.cancel()
        programsJob = viewModelScope.launch {
            delay(program?.let { it.end * 1000L - System.currentTimeMillis() }?.coerceAtLeast(0L) ?: timeout.toLong())
            loadPrograms(-1, true)
        }
    }

    /** Keeps [program] in the viewing history (each programme once). */
    fun insertHistoryEpg(program: EpgEntry?) {
        if (program != null && history.value.none { it.id == program.id }) history.value = history.value + program
    }

    private companion object {
        const val SELECT_DELAY = 1000L
    }
}
