/*
 * A view model for the player screen. On creation it disables channel switching in the OTT
 * service, resets the player, and mirrors the player's speed, play state, position, duration and
 * video size into its own StateFlows, collected in viewModelScope. Commands such as play and seek
 * go straight to the player cast to PlayerManager. A waveform flow taps the player's audio session
 * through Android's Visualizer. Clearing the model resets the player again, re-enables switching
 * and makes the service switch if its changed flag is set.
 */
package tv.zaltato.media_player.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jobs.PlaybackJob
import kotlinx.coroutines.Job
import android.media.audiofx.Visualizer
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import mediaplayer.PlayState
import ott.OttService
import playback.resetPlayer
import player.PlayerControl
import player.PlayerControl2 as PlayerManager
import player.PlayerStates

/**
 * Both playerControl and playerStates must really be PlayerManager instances, or the casts throw
 * ClassCastException; the one in the speed initializer does so already at construction.
 */
internal class MediaPlayerModel(
    private val ottService: OttService,
    private val playerControl: PlayerControl,
    private val playerStates: PlayerStates,
) : ViewModel() {

    var eventJob: Job? = null
    var playbackJob: PlaybackJob? = null

    /**
     * Reads PLAY until the first isPlaying value arrives, then PLAY for true and PAUSE for false.
     */
    private val _playState = MutableStateFlow(PlayState.PLAY)
    val playState: StateFlow<PlayState> = _playState.asStateFlow()

    private val _position = MutableStateFlow(0L)
    val position: StateFlow<Long> = _position.asStateFlow()

    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()

    /**
     * Stays empty until the player reports a size, then holds width and height in that order, e.g.
     * [1920, 1080].
     */
    private val _videoSize = MutableStateFlow(emptyList<Int>())
    val videoSize: StateFlow<List<Int>> = _videoSize.asStateFlow()

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()

    /**
     * Starts from the speed the player last cached, or 1f if it has cached none, so readers see a
     * value before the collector in init runs.
     */
    private val _playbackSpeed =
        MutableStateFlow((playerStates as PlayerManager).playbackSpeed.replayCache.firstOrNull() ?: 1f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    init {
        // channel switching stays off while the player is open
        ottService.switchAllowed = false

        // The same reset runs in onCleared, so the player is reset both when this model is created
        // and when it is cleared.
        resetPlayer(playerControl)

        val states = playerStates as PlayerManager

        states.playbackSpeed.onEach { speed ->
            _playbackSpeed.value = speed
        }.launchIn(viewModelScope)

        states.isPlaying.onEach { playing ->
            _playState.value = when {
                playing -> PlayState.PLAY
                else -> PlayState.PAUSE
            }
        }.launchIn(viewModelScope)

        states.position.onEach { position ->
            _position.value = position
        }.launchIn(viewModelScope)

        states.duration.onEach { duration ->
            _duration.value = duration
        }.launchIn(viewModelScope)

        states.videoSize.onEach { size ->
            _videoSize.value = listOf(size.width, size.height)
        }.launchIn(viewModelScope)
    }

    val player: PlayerControl get() = playerControl

    val currentProgress: StateFlow<Long> get() = position
    val bufferedProgress: Flow<Long> get() = (playerStates as PlayerManager).bufferedPosition
    val isPlaying: Flow<Boolean> get() = playState.map { it == PlayState.PLAY }

    /** Positions to seek to, in ms; no file of the tree sends any. */
    val seekEvents = MutableSharedFlow<Long>()

    /** Plays the stream at [url] in place of the current one. */
    fun play(url: String) = (playerControl as PlayerManager).playUrl(url)

    fun seekTo(position: Long) = (playerControl as PlayerManager).seekTo(position)

    /** The title of what plays. */
    fun setCurrentMedia(title: String?) {
        _title.value = title.orEmpty()
    }

    /**
     * The audio's waveform, from android's Visualizer on the player's audio session, while collected;
     * none where the app may not record audio (the Visualizer refuses to start).
     */
    val waveform: Flow<ByteArray> = callbackFlow {
        // Without a player instance the session falls back to 0. If the Visualizer constructor
        // throws, for example without the record-audio permission, the flow closes without
        // emitting.
        val session = (playerStates as PlayerManager).exoPlayer?.audioSessionId ?: 0
        val visualizer = runCatching { Visualizer(session) }.getOrElse {
            close()
            return@callbackFlow
        }
        visualizer.apply {
            captureSize = Visualizer.getCaptureSizeRange()[0]
            setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                override fun onWaveFormDataCapture(visualizer: Visualizer, waveform: ByteArray, samplingRate: Int) {
                    // Sends a copy, so each emitted array is independent of the buffer given to
                    // the listener. trySend drops a capture instead of blocking when the channel
                    // buffer is full.
                    trySend(waveform.copyOf())
                }

                override fun onFftDataCapture(visualizer: Visualizer, fft: ByteArray, samplingRate: Int) {}
            }, Visualizer.getMaxCaptureRate() / 2, true, false)
            enabled = true
        }
        // Suspends until the collector cancels, then releases the Visualizer, so each collection
        // owns one Visualizer for its whole lifetime.
        awaitClose { visualizer.release() }
    }

    override fun onCleared() {
        resetPlayer(playerControl)
        ottService.switchAllowed = true

        // Switching is allowed again before the switch is attempted, and the switch runs only when
        // the service's changed flag is set.
        if (ottService.changed) ottService.smartSwitch()
    }
}
