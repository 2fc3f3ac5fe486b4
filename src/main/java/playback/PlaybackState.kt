package playback

/** The player's playback as the activity reads it: idle when there is nothing to play. */
open class PlaybackState(private val idle: Boolean) {
    fun isIdle() = idle
}

/** Playback shown in picture-in-picture: it goes on while the activity is paused or stopped. */
class PipPlaybackState : PlaybackState(false)
