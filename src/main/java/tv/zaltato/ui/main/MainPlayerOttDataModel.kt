package tv.zaltato.ui.main

import androidx.lifecycle.ViewModel

import com.google.android.gms.internal.measurement.k4_2

import epg.EpgRepository
import epg.Styleable

import coroutines.CancellableJob
import coroutines.Dispatchers

import builders.Builders

import flow.ReadOnlyEventFlow
import flow.ReadOnlyValueFlow

import ott.LifecycleOwner
import ott.OttService
import ott.StateRepository

import scope.ScopeUtils

import channels.ChannelListItem

import playerui.DataState
import playerui.LoadProgramsTask
import playerui.OttCollector
import playerui.OttRepositoryCollector
import playerui.OttStatusCollector
import playerui.PendingState
import playerui.SelectChannelTask
import playerui.StatusState

import valueflow.ValueFlows

import viewmodel.ModelScope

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

    val dataState = ValueFlows.of("")
    val dataFlow = ReadOnlyValueFlow(dataState)
    val titleState = ValueFlows.of<List<String>>(emptyList())
    val titleFlow = ReadOnlyValueFlow(titleState)
    val statusState = ValueFlows.of(DataState(
        emptyList(),
        true
    ))
    val statusFlow = ReadOnlyValueFlow(statusState)
    val pageState = ValueFlows.of(StatusState())
    val pageFlow = ReadOnlyEventFlow(pageState)
    val focusState = ValueFlows.of<ChannelListItem?>(null)
    val focusFlow = ReadOnlyEventFlow(focusState)
    val pendingState = ValueFlows.of<PendingState?>(null)
    val pendingFlow = ReadOnlyValueFlow(pendingState)
    val pendingQueue = ValueFlows.of(
        PendingState(
            -1,
            false,
            false
        )
    )
    val pendingQueueFlow = ReadOnlyValueFlow(pendingQueue)

    val timeout = 60000
    var lastIndex = 0
    var loadJob: CancellableJob? = null

    var focusedIndex = -1
    var programsJob: CancellableJob? = null
    var selectedId: Int? = null
    var selectionJob: CancellableJob? = null

    init {
        epg.registerObserver(this)
        ScopeUtils.launchCollection(k4_2.g0(ottService.playlistUpdates, OttCollector(this, null)), this)
        ScopeUtils.launchCollection(k4_2.g0(ottService.statusUpdates, OttStatusCollector(this, null)), this)
        ScopeUtils.collectInModel(repository.changes, this, OttRepositoryCollector(this, null))
    }

    fun loadPrograms(order: Int, reload: Boolean) {
        // The previous load is cancelled, so at most one program load is tracked.
        loadJob?.cancel(null)
        loadJob = Builders.launchJob(ScopeUtils.scopeOf(Dispatchers.background), block = LoadProgramsTask(this, order, reload, null))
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
                ottService.selectChannel(selectedId ?: next)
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
                ottService.selectChannel(selectedId ?: next)
                null
            } else next
            setSelectedChannel(assign)
        }
    }

    fun selectEntry(id: Int) {
        ottService.playlist?.let { playlist ->
            playlist.info?.entries?.filterValues { it.groupId == id }?.keys?.firstOrNull { it != null }?.let(playlist::select)
        }
        pendingState.publish(null)
    }

    fun setSelectedChannel(id: Int?) {
        // Repeating the same id does nothing. Passing null cancels the pending job and launches
        // none.
        if (selectedId != id) {
            selectionJob?.cancel(null)
            selectedId = id
            id?.let {
                selectionJob = Builders.launchJob(
                    ModelScope.of(this),
                    block = SelectChannelTask(
                        this,
                        it,
                        null
                    )
                )
            }
        }
    }
}
