/*
 * Turns the player's stream list and the service's audio-track details into selectable items and
 * text labels for the streams panel, and passes the user's picks back. Three flows collected in
 * viewModelScope keep details and options current. Options are rebuilt from the last replayed
 * stream list whenever the streams or the selection change, and are republished to trackItemsData
 * only when they differ. hasItemsData is true while either list is non-empty. A chosen option is
 * emitted on selected, while a chosen details entry goes straight to playerControl.
 */
package tv.zaltato.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import labels.resolutionLabel
import ott.OttService
import streams.ItemIcon
import streams.StreamOption
import streams.StreamsContract
import streams.TrackItem
import player.AutoStreamEntry
import player.DetailedStreamEntry
import player.NamedStreamEntry
import player.PlayerControl
import player.PlayerStates
import player.StreamDetails
import player.StreamEntry

/**
 * Данные панели потоков: варианты потоков плеера, детали дорожек
 * и подписи для текущего выбора.
 */
class StreamsModel(
    ottService: OttService,
    private val playerControl: PlayerControl,
    private val playerStates: PlayerStates,
) : ViewModel(), StreamsContract {

    private val detailsLive = MutableLiveData<List<StreamDetails>>(emptyList())
    val detailsData: LiveData<List<StreamDetails>> = detailsLive

    val secondaryData: LiveData<List<Any>> = MutableLiveData<List<Any>>(emptyList())

    /**
     * details and options are the plain copies that the label and selection methods read; the
     * LiveData fields only publish them.
     */
    private var details: List<StreamDetails> = emptyList()
    private val trackItemsLive = MutableLiveData<List<TrackItem>>(emptyList())
    val trackItemsData: LiveData<List<TrackItem>> = trackItemsLive
    private var options: List<StreamOption> = emptyList()
    private val hasItemsLive = MutableLiveData(false)
    val hasItemsData: LiveData<Boolean> = hasItemsLive

    init {
        // Collected on viewModelScope, so the LiveData values are set on its main dispatcher, as
        // setValue requires, and collection stops when the model is cleared.
        ottService.tracks.onEach { tracks ->
            details = tracks
            detailsLive.value = tracks
            refreshHasItems(this)
        }.launchIn(viewModelScope)
        playerStates.streamsLive.onEach {
            applyOptions(this, toOptions(this))
            refreshHasItems(this)
        }.launchIn(viewModelScope)
        // A selection change rebuilds the options so their isSelected flags follow it; hasItems is
        // not refreshed here.
        playerStates.selectionLive.onEach {
            applyOptions(this, toOptions(this))
        }.launchIn(viewModelScope)
    }

    override fun detailsState() = detailsData

    /** The stream the user chose, for the player to play. */
    val selected = MutableSharedFlow<StreamEntry>(extraBufferCapacity = 1)

    /** The player's streams changed: the choices are made again. */
    fun workStreams(streams: List<StreamEntry>) {
        // Uses the passed list rather than the streamsLive replay cache, so options reflect it
        // until that flow emits again.
        applyOptions(this, optionsFor(streams))
        refreshHasItems(this)
    }

    /** Lists every choice: the streams, then the audio tracks. */
    fun showAll() {
        // Options come first, then details, whose label falls back from title to name to language.
        // This combined list stays published until applyOptions receives a different option list.
        trackItemsLive.value = options.map { TrackItem(it.isSelected, it.label, it) } +
            details.map { TrackItem(it.isSelected, it.title ?: it.name ?: it.language, it) }
    }

    // ── StreamsContract implementation ──────────────────
    override fun icon(): ItemIcon? = null
    override fun detailsLabel(): String {
        val first = details.firstOrNull { it.isSelected }
        return if (first != null) {
            // Example: title null, name "English", 2 channels and codec aac give "English (2ch,
            // aac)".
            val nameLabel = first.title ?: first.name ?: first.language ?: ""
            "$nameLabel (${first.channels}ch, ${first.codec})"
        } else "--"
    }

    override fun currentLabel(): String {
        val selected = options.firstOrNull { it.isSelected }
        if (selected?.label != null) {
            // With label "HD" and a last replayed signal of 1920 by 1080 this returns "HD
            // (1920x1080)"; a zero width or height adds nothing.
            val sig = playerStates.signalInfo.replayCache.lastOrNull()
            return selected.label + (sig?.let {
                if (it.height > 0 && it.width > 0) " (" + it.width + "x" + it.height + ")" else null
            } ?: "")
        }
        // With no labelled selected option, only the resolution is shown, or an empty string if no
        // positive size was replayed.
        val sig = playerStates.signalInfo.replayCache.lastOrNull()
        return sig?.let { if (it.height > 0 && it.width > 0) "${it.width}x${it.height}" else null } ?: ""
    }

    override fun title(): String? = null
    override fun trackItemsState() = trackItemsData
    override fun secondaryState() = secondaryData

    override fun onOptionSelected(itemData: Any) {
        val item = itemData
        // Matches by equality, so only an item equal to one of the current options is emitted.
        val option = options.find { it == item }
        if (option != null) {
            // tryEmit never suspends; the extra buffer lets one entry wait for a slow collector.
            selected.tryEmit(option.entry)
        }
    }

    override fun onDetailsSelected(itemData: Any) {
        val item = itemData
        if (item is StreamDetails) {
            playerControl.selectDetails(item)
        }
    }

    override fun onFocusChanged(focused: Boolean) {}

    override fun onDataChanged(data: Any?) {}

    companion object {

        private fun refreshHasItems(model: StreamsModel) {
            model.hasItemsLive.value = model.details.isNotEmpty() || model.options.isNotEmpty()
        }

        fun applyOptions(model: StreamsModel, newOptions: List<StreamOption>) {
            // An equal list returns early, so observers get no redundant update and trackItemsLive
            // keeps its current value.
            if (model.options == newOptions) return
            model.options = newOptions
            model.trackItemsLive.value = newOptions.map { TrackItem(it.isSelected, it.label, it) }
        }

        private fun toOptions(model: StreamsModel): List<StreamOption> {
            // Returns empty until streamsLive has replayed at least one list.
            val streams = model.playerStates.streamsLive.replayCache.lastOrNull() ?: return emptyList()
            return optionsFor(streams)
        }

        private fun optionsFor(streams: List<StreamEntry>): List<StreamOption> {
            // Auto and named entries get zeros for width, height and the third number; only
            // detailed entries label themselves by resolution.
            return streams.map { entry ->
                when (entry) {
                    is AutoStreamEntry -> StreamOption(entry.isSelected, "Auto", 0, 0, 0, entry)
                    is NamedStreamEntry -> StreamOption(entry.isSelected, entry.name, 0, 0, 0, entry)
                    is DetailedStreamEntry -> StreamOption(
                        entry.isSelected,
                        resolutionLabel(entry.width, entry.height),
                        entry.width, entry.height, 25,
                        entry
                    )
                }
            }
        }
    }
}
