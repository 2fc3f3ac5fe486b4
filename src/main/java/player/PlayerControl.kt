package player

import android.view.Surface
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.SimpleExoPlayer
import kotlinx.coroutines.delay
import com.google.android.exoplayer2.Player.EventListener
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import provider.SettingsProvider
import settings.UserSettings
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
/** A player's place in its stream, in ms; [trackId] is the stream's address where known. */
class PlayerPosition(val position: Long, val trackId: String? = null)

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
        selectTrack(C.TRACK_TYPE_AUDIO, details.name)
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
    fun state() = PlayerPosition(exoPlayer?.currentPosition ?: 0L, (player.player as? PlayerExo)?.url)

    /** Moves playback to [position] ms of the stream (not before its start). */
    fun seekTo(position: Long) {
        exoPlayer?.seekTo(position.coerceAtLeast(0L))
    }

    fun setPaused(paused: Boolean) = if (paused) player.setPause() else player.setPlay()

    fun togglePlayPause() = togglePlay()

    fun pause(byUser: Boolean) = player.setPause()

    fun resume(byUser: Boolean) = player.setPlay()

    private val scope = MainScope()

    /** How far the stream is loaded, in ms. */
    val bufferedPosition: Flow<Long> get() = poll { exoPlayer?.bufferedPosition ?: 0L }

    /** Plays the stream at [url] (no channel's) in place of the current one. */
    fun playUrl(url: String) = player.playUrl(url)

    /** The video's size, once known; the last is replayed. */
    val videoSize: SharedFlow<SignalInfo> = signal.filter { it.width > 0 && it.height > 0 }.shareIn(scope, SharingStarted.WhileSubscribed(), 1)

    /** The stream's tracks of each kind, read twice a second while collected; the last list is replayed. */
    val videoTracks = tracks(C.TRACK_TYPE_VIDEO) { format, selected ->
        VideoTrack(format.id, format.label ?: format.height.takeIf { it > 0 }?.let { "${it}p" }, selected)
    }
    val audioTracks = tracks(C.TRACK_TYPE_AUDIO) { format, selected -> AudioTrack(format.id, format.label, format.language, selected) }
    val subtitleTracks = tracks(C.TRACK_TYPE_TEXT) { format, selected -> SubtitleTrack(format.id, format.label, format.language, selected) }

    /** The audio options the player follows: the down-mix, as the user's settings hold it. */
    val audioOptions = AudioOptions(SettingsProvider(UserSettings()))
    val audioDownMixState = MutableStateFlow(audioOptions.downMix)
    val audioDownMix: SharedFlow<Boolean> = audioDownMixState.asStateFlow()

    /** A selection to make once the next one is applied (the player's tracks changed). */
    var pendingTrackSelection: (() -> Unit)? = null

    class AudioOptions(val settingsProvider: SettingsProvider) {
        var downMix = (settingsProvider.settings as UserSettings).audioDownMix.value
    }

    private fun <T> tracks(type: Int, make: (Format, Boolean) -> T): SharedFlow<List<T>> = poll {
        trackGroups(type).flatMap { group -> (0 until group.length).map { make(group.getFormat(it), isTrackSelected(group, it)) } }
    }.shareIn(scope, SharingStarted.WhileSubscribed(), 1)

    /** ExoPlayer's track groups of track type [type] (C.TRACK_TYPE_*: 1 audio, 2 video, 3 text) in the stream playing. */
    fun trackGroups(type: Int): List<TrackGroup> {
        val info = player.trackSelector.currentMappedTrackInfo ?: return emptyList()
        return (0 until info.rendererCount).filter { info.getRendererType(it) == type }
            .flatMap { r -> info.getTrackGroups(r).let { groups -> (0 until groups.length).map { groups[it] } } }
    }

    /** Whether ExoPlayer plays track [index] of [group]. */
    fun isTrackSelected(group: TrackGroup, index: Int): Boolean {
        val selections = exoPlayer?.currentTrackSelections ?: return false
        return (0 until selections.length).any { selections[it]?.let { s -> s.trackGroup == group && s.indexOf(index) >= 0 } == true }
    }

    /** The group and index of the track of type [type] that ExoPlayer plays, or null. */
    fun selectedTrack(type: Int): Pair<TrackGroup, Int>? = trackGroups(type).firstNotNullOfOrNull { group ->
        (0 until group.length).firstOrNull { isTrackSelected(group, it) }?.let { group to it }
    }

    /**
     * Plays track [index] of [group] (one of [trackGroups]' groups) with the renderers of [type] on;
     * a null group turns them off. A [pendingTrackSelection] runs once the player's tracks change.
     */
    fun selectTrack(type: Int, group: TrackGroup?, index: Int) {
        val selector = player.trackSelector
        val info = selector.currentMappedTrackInfo ?: return
        val builder = selector.buildUponParameters()
        for (renderer in 0 until info.rendererCount) {
            if (info.getRendererType(renderer) != type) continue
            val groups = info.getTrackGroups(renderer)
            val groupIndex = if (group == null) -1 else groups.indexOf(group)
            builder.setRendererDisabled(renderer, group == null)
            if (groupIndex >= 0) builder.setSelectionOverride(renderer, groups, SelectionOverride(groupIndex, index))
            else builder.clearSelectionOverrides(renderer)
        }
        val pending = pendingTrackSelection
        pendingTrackSelection = null
        val inEffect = if (group == null) selectedTrack(type) == null else isTrackSelected(group, index)
        if (pending != null && !inEffect) exoPlayer?.addListener(object : EventListener {
            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                exoPlayer?.removeListener(this)
                pending()
            }
        })
        selector.setParameters(builder)
        if (pending != null && inEffect) pending()
    }

    /** Plays the track of the same format id. */
    fun setVideoTrack(track: VideoTrack) = selectTrack(C.TRACK_TYPE_VIDEO, track.id)

    fun setAudioTrack(track: AudioTrack) = selectTrack(C.TRACK_TYPE_AUDIO, track.id)

    private fun selectTrack(type: Int, id: String?) {
        val group = trackGroups(type).firstOrNull { g -> (0 until g.length).any { g.getFormat(it).id == id } } ?: return
        selectTrack(type, group, (0 until group.length).first { group.getFormat(it).id == id })
    }
}
