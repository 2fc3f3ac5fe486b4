package up

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import playback.PipPlaybackState
import playback.PlaybackState
import tv.zaltato.android.data.Data
import tv.zaltato.android.player.Player

/** What the Hilt generation's screens and services ask of the player. */
interface PlayerControl {
    /** Starts the current channel's stream again. */
    fun play(byUser: Boolean)

    /** Stops the stream and releases the player; the channel stays, so play() resumes it. */
    fun stop(byUser: Boolean)

    fun togglePlay()
}

/** What they ask of the player's state. */
interface PlayerStates {
    fun isPaused(): Boolean
}

/** The player engine behind PlayerControl and PlayerStates: the main version's player (Player.getInstance()). */
open class PlayerControl2 : PlayerControl, PlayerStates {
    private val player get() = Player.getInstance()
    private val volume = MutableStateFlow(1f)

    /** The player's volume, 0 to 1. */
    val volumeState: StateFlow<Float> = volume.asStateFlow()

    val volumeBar = VolumeBar()

    /** Sets the player's volume. */
    inner class VolumeBar {
        fun applyVolume(value: Float) {
            volume.value = value
            player.setVolume(value)
        }
    }

    override fun play(byUser: Boolean) = player.setPlay()

    override fun stop(byUser: Boolean) = player.setPause()

    override fun togglePlay() = player.setPlayPause()

    override fun isPaused() = !player.isPlaying

    /** Whether the activity is started; the surface is its video view's. */
    var isActivityStarted = false

    /** Set while playback is shown in picture-in-picture. */
    var inPip = false

    val state: PlaybackState get() = if (inPip) PipPlaybackState() else PlaybackState(Data.getInstance().activeChannel == null)

    fun setPaused(paused: Boolean) = if (paused) player.setPause() else player.setPlay()

    fun togglePlayPause() = togglePlay()

    fun pause(byUser: Boolean) = player.setPause()

    fun resume(byUser: Boolean) = player.setPlay()

    /** Detaches the player from the video surface. */
    fun releaseSurface() = player.setSurface(null)
}
