package up

import tv.zaltato.android.player.Player

/** What the Hilt generation's screens and services ask of the player. */
interface PlayerControl {
    /** Starts the current channel's stream again. */
    fun play(byUser: Boolean)

    /** Stops the stream and releases the player; the channel stays, so play() resumes it. */
    fun stop(byUser: Boolean)

    fun togglePlay()
}

/** The player engine behind PlayerControl: the main version's player (Player.getInstance()). */
open class PlayerControl2 : PlayerControl {
    private val player get() = Player.getInstance()

    override fun play(byUser: Boolean) = player.setPlay()

    override fun stop(byUser: Boolean) = player.setPause()

    override fun togglePlay() = player.setPlayPause()
}
