package up

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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
}
