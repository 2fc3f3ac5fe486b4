package timeline

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** Runs one time-scroll animation of a list at a time; the callback gets each step's offset. */
class ScrollHelper(val callback: (Float) -> Unit) {
    var job: Job? = null

    fun cancel() {
        job?.cancel()
        job = null
    }
}

/**
 * Scrolls from the time from to the time to (ms) in 250 ms, one frame at a time: the offset still
 * to go, from - to, falls to 0.
 */
suspend fun animateScrollTo(from: Long, helper: ScrollHelper, to: Long) {
    val duration = 250L
    val start = System.currentTimeMillis()
    while (true) {
        val fraction = ((System.currentTimeMillis() - start).toFloat() / duration).coerceAtMost(1f)
        helper.callback((from - to) * (1f - fraction))
        if (fraction >= 1f) break
        delay(16)
    }
}
