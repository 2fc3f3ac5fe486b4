package slider

import android.graphics.Bitmap

/** Hears a Slider's seeks. */
interface SeekListener

/** A run of seek presses: the [position] it started from (ms) and how far it has moved ([delta], ms). */
data class SeekValue(val position: Long, val delta: Int)

/** The arrow key held on a Slider and how many times it has been pressed in a row. */
data class KeyRepeatState(val keyCode: Int, val repeatCount: Int)

/** A stream's preview pictures: the one at [position] seconds, or null when there is none. */
fun interface Thumbs {
    suspend fun getThumbnail(position: Int): Bitmap?
}
