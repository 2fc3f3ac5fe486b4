package up

import android.view.Surface
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.SimpleExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import playback.PipPlaybackState
import playback.PlaybackState
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Data
import tv.zaltato.android.player.Player
import tv.zaltato.android.player.PlayerClass
import tv.zaltato.android.player.PlayerExo
import videoframe.VideoState

/** What the Hilt generation's screens and services ask of the player. */
interface PlayerControl {
    /** Starts the current channel's stream again. */
    fun play(byUser: Boolean)

    /** Stops the stream and releases the player; the channel stays, so play() resumes it. */
    fun stop(byUser: Boolean)

    fun togglePlay()

    /** The surface the video is drawn into (a VideoFrame's); null takes it back. */
    var surface: Surface?

    fun releaseSurface()

    /** The ExoPlayer playing now, or null (nothing playing, or the platform player). */
    val exoPlayer: SimpleExoPlayer?

    /** What a VideoFrame shows: the video's size as the player reports it. */
    val videoState: Flow<VideoState>

    /** Sets the stream's quality (the setting "settings.play.bitrate") and reloads the stream. */
    fun selectStream(entry: StreamEntry)

    /** Plays the audio track [details] of the stream. */
    fun selectDetails(details: StreamDetails)

    /** The player's error codes (PlayerClass.PlayerObserver.onPlayerErrorCode), as they come. */
    val playbackEvents: Flow<Int>
}

/** What they ask of the player's state. */
interface PlayerStates {
    fun isPaused(): Boolean

    /** The stream's quality choices; the last list is replayed. */
    val streamsLive: SharedFlow<List<StreamEntry>>

    /** Each change of the chosen quality. */
    val selectionLive: Flow<StreamEntry>

    /** The video's size, each change; the last is replayed. */
    val signalInfo: SharedFlow<SignalInfo>
}

/** The size of the video being played. */
/** A player's place in its stream, in ms. */
class PlayerPosition(val position: Long)

data class SignalInfo(val width: Int, val height: Int)

/** One quality choice of the stream; [isSelected] is the one the setting holds. */
sealed class StreamEntry(val value: String, val isSelected: Boolean) {
    fun isActive() = isSelected
}

/** The adaptive stream (setting "adaptive"). */
class AutoStreamEntry(isSelected: Boolean) : StreamEntry("adaptive", isSelected)

/** A fixed quality (settings "min", "std", "hight", "max") under the settings screen's name. */
class NamedStreamEntry(value: String, val name: String, isSelected: Boolean) : StreamEntry(value, isSelected)

/** A quality of a known frame size. */
class DetailedStreamEntry(value: String, val width: Int, val height: Int, isSelected: Boolean) : StreamEntry(value, isSelected)

/** An audio track of the stream, as ExoPlayer's format gives it. */
class StreamDetails(
    val isSelected: Boolean,
    val title: String?,
    val name: String?,
    val language: String?,
    val channels: Int,
    val codec: String?,
)

/** The player engine behind PlayerControl and PlayerStates: the main version's player (Player.getInstance()). */
open class PlayerControl2 : PlayerControl, PlayerStates {
    private val player get() = Player.getInstance()
    private val volume = MutableStateFlow(1f)
    private val muted = MutableStateFlow(false)
    private val streams = MutableSharedFlow<List<StreamEntry>>(replay = 1)
    private val signal = MutableStateFlow(SignalInfo(0, 0))
    private val events = MutableSharedFlow<Int>(extraBufferCapacity = 8)

    /** The player's volume, 0 to 1. */
    val volumeState: StateFlow<Float> = volume.asStateFlow()

    /** Whether the volume is at 0. */
    val mutedUpdates: StateFlow<Boolean> = muted.asStateFlow()

    val volumeBar = VolumeBar()

    /** Sets the player's volume. */
    inner class VolumeBar {
        fun applyVolume(value: Float) {
            volume.value = value
            muted.value = value == 0f
            player.setVolume(value)
        }
    }

    init {
        player.registerObserver(object : PlayerClass.PlayerObserver {
            override fun onVideoSizeChanged(width: Int, height: Int) {
                signal.value = SignalInfo(width, height)
            }

            override fun onPlayerErrorCode(error: Int) {
                events.tryEmit(error)
            }
        })
        streams.tryEmit(streamList())
    }

    override fun play(byUser: Boolean) = player.setPlay()

    override fun stop(byUser: Boolean) = player.setPause()

    override fun togglePlay() = player.setPlayPause()

    override fun isPaused() = !player.isPlaying

    override var surface: Surface? = null
        set(value) {
            field = value
            player.setSurface(value)
        }

    override fun releaseSurface() {
        surface = null
    }

    override val exoPlayer: SimpleExoPlayer? get() = (player.player as? PlayerExo)?.player

    override val videoState: Flow<VideoState> get() = signal.map { VideoState(videoSize = it) }

    override val streamsLive: SharedFlow<List<StreamEntry>> = streams.asSharedFlow()

    override val selectionLive: Flow<StreamEntry> get() = streams.mapNotNull { list -> list.firstOrNull { it.isSelected } }

    override val signalInfo: SharedFlow<SignalInfo> = signal.asStateFlow()

    override val playbackEvents: Flow<Int> = events.asSharedFlow()

    private val speed = MutableStateFlow(1f)

    /** The playback speed (the ExoPlayer's), refreshed with the progress flows below; the last is replayed. */
    val playbackSpeed: StateFlow<Float> = speed.asStateFlow()

    val isPlaying: Flow<Boolean> get() = poll { player.isPlaying }

    /** The position in the stream, in ms. */
    val position: Flow<Long> get() = poll { exoPlayer?.currentPosition ?: 0L }

    /** The stream's length in ms; 0 while unknown (a live stream). */
    val duration: Flow<Long> get() = poll { exoPlayer?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L }

    /** The video's size, once known. */
    val videoSize: Flow<SignalInfo> get() = signal.filter { it.width > 0 && it.height > 0 }

    /** [read] twice a second while collected, each change once. */
    private fun <T> poll(read: () -> T): Flow<T> = flow {
        while (true) {
            exoPlayer?.let { speed.value = it.playbackParameters.speed }
            emit(read())
            delay(500)
        }
    }.distinctUntilChanged()

    override fun selectStream(entry: StreamEntry) {
        AppSingleton.getPreference().edit().putString(BITRATE, entry.value).apply()
        streams.tryEmit(streamList())
        player.updateUrl()
    }

    override fun selectDetails(details: StreamDetails) {
        val selector = player.trackSelector
        selector.setParameters(selector.buildUponParameters().setPreferredAudioLanguage(details.language))
    }

    /** The audio tracks of the stream playing now. */
    fun audioTracks(): List<StreamDetails> = formats("audio/").map { (it, selected) ->
        StreamDetails(selected, it.label, it.id, it.language, it.channelCount.coerceAtLeast(0), it.codecs ?: it.sampleMimeType)
    }

    /** The ids of the stream's subtitle tracks. */
    fun textTracks(): List<String> = formats("text/").mapNotNull { it.first.id } + formats("application/").mapNotNull { it.first.id }

    /** The formats of the stream playing now whose MIME type starts with [type], each with whether it is selected. */
    private fun formats(type: String): List<Pair<Format, Boolean>> {
        val exo = exoPlayer ?: return emptyList()
        val selections = exo.currentTrackSelections
        val selected = (0 until selections.length).mapNotNull { selections[it] }.flatMap { s -> (0 until s.length()).map { s.getFormat(it) } }
        val groups = exo.currentTrackGroups
        return (0 until groups.length).flatMap { g -> (0 until groups[g].length).map { groups[g].getFormat(it) } }
            .filter { it.sampleMimeType?.startsWith(type) == true }
            .map { it to (it in selected) }
    }

    /** The choices of the setting "settings.play.bitrate" (res/xml/settings.xml), the stored one selected. */
    private fun streamList(): List<StreamEntry> {
        val current = AppSingleton.getPreference().getString(BITRATE, "adaptive")
        val resources = AppSingleton.getAppContext().resources
        return listOf(AutoStreamEntry(current == "adaptive")) + QUALITIES.map { (value, title) ->
            NamedStreamEntry(value, resources.getString(title), current == value)
        }
    }

    private companion object {
        const val BITRATE = "settings.play.bitrate"
        val QUALITIES = listOf(
            "min" to tv.zaltato.android.R.string.settings_play_bitrate_min,
            "std" to tv.zaltato.android.R.string.settings_play_bitrate_std,
            "hight" to tv.zaltato.android.R.string.settings_play_bitrate_hight,
            "max" to tv.zaltato.android.R.string.settings_play_bitrate_max,
        )
    }
    /** Whether the activity is started; the surface is its video view's. */
    var isActivityStarted = false

    /** Set while playback is shown in picture-in-picture. */
    var inPip = false

    val state: PlaybackState get() = if (inPip) PipPlaybackState() else PlaybackState(Data.getInstance().activeChannel == null)

    /** Where playback is now. */
    fun state() = PlayerPosition(exoPlayer?.currentPosition ?: 0L)

    /** Moves playback to [position] ms of the stream (not before its start). */
    fun seekTo(position: Long) {
        exoPlayer?.seekTo(position.coerceAtLeast(0L))
    }

    fun setPaused(paused: Boolean) = if (paused) player.setPause() else player.setPlay()

    fun togglePlayPause() = togglePlay()

    fun pause(byUser: Boolean) = player.setPause()

    fun resume(byUser: Boolean) = player.setPlay()
}
