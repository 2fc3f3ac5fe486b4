package player

import slider.SeekListener
import tv.zaltato.ui.main.MainPlayerFragment

/**
 * The player screen's seek bar listener: a seek's labels and icons are the views of [fragment]'s
 * binding; on release the position (a clock time, ms) goes to [onProgressChange].
 */
class PlayerSeekListener(val fragment: MainPlayerFragment, private val onProgressChange: (Long) -> Unit) : SeekListener {
    /** A seek began; the Slider shows its amount on [fragment]'s seek labels itself. */
    fun onSeekStart() {}

    fun onSeekRelease(position: Long) {
        onProgressChange(position)
        fragment.restoreAutoHide()
    }
}
