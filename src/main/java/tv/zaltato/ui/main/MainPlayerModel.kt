package tv.zaltato.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import epg.EpgEntry
import tv.zaltato.android.data.Channel
import tv.zaltato.android.player.Player

import player.NamedStreamEntry
import player.PlayerControl
import player.PlayerControl2
import player.PlayerStates
import player.StreamEntry

/**
 * Модель представления главного плеера.
 *
 * Отслеживает состояние плеера и формирует метку качества текущего потока.
 *
 * @param playerControl Контроллер плеера
 * @param playerStates Объект состояний плеера
 */
class MainPlayerModel(
    val playerControl: PlayerControl2,
    val playerStates: PlayerStates
) : ViewModel() {
    /**
     * Starts from the last recorded value, or false or 0f when none exists. playerStates must also
     * be a PlayerControl, or these casts throw ClassCastException.
     */
    val mutedState = MutableStateFlow((playerStates as PlayerControl2).mutedUpdates.replayCache.lastOrNull() ?: false)
    val mutedFlow = mutedState.asStateFlow()

    val volumeState = MutableStateFlow((playerStates as PlayerControl2).volumeState.replayCache.lastOrNull() ?: 0.0f)
    val volumeFlow = volumeState.asStateFlow()

    val eventChannel =
        MutableSharedFlow<Int>(1, 1, BufferOverflow.DROP_OLDEST)
    val eventFlow = eventChannel.asSharedFlow()

    val qualityLabelState = MutableStateFlow("")
    val qualityLabelFlow = qualityLabelState.asStateFlow()

    val fullscreenState = MutableStateFlow(true)
    val fullscreenFlow = fullscreenState.asStateFlow()

    var job: Job? = null

    init {
        (playerStates as PlayerControl).playbackEvents.onEach { eventChannel.tryEmit(it) }.launchIn(viewModelScope)
        (playerStates as PlayerControl2).apply {
            mutedUpdates.onEach { mutedState.value = it }.launchIn(viewModelScope)
            volumeState.onEach { this@MainPlayerModel.volumeState.value = it }.launchIn(viewModelScope)
            streamsLive.onEach { updateQualityLabel(this@MainPlayerModel) }.launchIn(viewModelScope)
            signalInfo.onEach { updateQualityLabel(this@MainPlayerModel) }.launchIn(viewModelScope)
        }
    }

    override fun onCleared() {
        job?.cancel()
    }

    fun updateQualityLabel(model: MainPlayerModel) {
        val playerCtrl = model.playerStates
        // Uses the first recent stream list, while the signal uses the last.
        val streams = playerCtrl.streamsLive.replayCache.firstOrNull()
        // An active interlaced stream takes precedence over the resolution label
        val label =
            streams?.firstOrNull { entry: StreamEntry -> entry.isActive() }?.takeIf { it is NamedStreamEntry }?.let {
                "50i"
            }
        // When there is no active entry, or it is not a NamedStreamEntry, the label falls back to
        // resolution.
        if (label != null) {
            model.qualityLabelState.value = label
            return
        }
        // With no signal value recorded, the previous label is left as it is.
        playerCtrl.signalInfo.replayCache.lastOrNull()?.let { signal ->
            model.qualityLabelState.value = (
                when {
                    // Examples: 3840×2160 = 8,294,400 gives 4K; 1920×1080 = 2,073,600 gives HD;
                    // 1280×720 = 921,600 is HD exactly at the bound; 720×576 = 414,720 gives an
                    // empty label.
                    signal.width * signal.height > 2211840 -> "4K"
                    signal.width * signal.height >= 921600 -> "HD"
                    else -> ""
                }
            )
        }
    }

    /** The player engine, as the screen's seek reads and sets it. */
    val player get() = playerControl
    val controller get() = playerControl

    /** The player's error codes; the rest of its events. */
    val errors = eventFlow
    val events = eventFlow

    /** Idle with nothing to play, or playing (in picture-in-picture or not), at each video change. */
    val playbackState = playerControl.signalInfo.map { playerControl.state }
    val position get() = playerControl.position
    val tracks = playerControl.signalInfo.map { playerControl.audioTracks() }

    /** The programme now on the channel, as the EPG last gave it. */
    var epg: EpgEntry? = null
        private set

    fun play(channel: Channel) = Player.getInstance().play(channel)
    fun pausePlay() = playerControl.togglePlay()
    fun stopPlay() = playerControl.stop(true)
    fun goLive() = playerControl.exoPlayer?.seekToDefaultPosition()
    fun seekForward() = seekBy(SEEK_STEP)
    fun seekBackward() = seekBy(-SEEK_STEP)
    fun selectStream(entry: StreamEntry) = playerControl.selectStream(entry)

    /** Asks the screen's activity to enter picture-in-picture. */
    val pipRequests = MutableSharedFlow<Unit>(0, 1, BufferOverflow.DROP_OLDEST)

    /** Marks playback as shown in picture-in-picture, so it goes on while the activity is paused, and asks for the window. */
    fun enterPip() {
        playerControl.inPip = true
        pipRequests.tryEmit(Unit)
    }

    fun updateEpg(entry: EpgEntry?) {
        epg = entry
    }

    private fun seekBy(step: Long) = playerControl.seekTo(playerControl.state().position + step)

    private companion object {
        const val SEEK_STEP = 10_000L
    }
}
