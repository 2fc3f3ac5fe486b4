package uc

import tv.zaltato.android.internal.EpgItem
import tv.zaltato.android.internal.Playlist

/**
 * The K3 progress store: the account key, a channel asked for before the app was ready, and the
 * catch-up programme playing with how far each programme was watched.
 */
object ProgressProvider {
    var key: String? = null

    /** A channel id to open once the app is READY; 0 when none is waiting. */
    var pendingId = 0

    fun process(id: Int) {
        pendingId = 0
        Playlist.setActiveChannel(id)
    }

    /** Hears the catch-up playback's progress (0..1) and its start. */
    interface ProgressListener {
        fun onProgress(progressId: Int, progress: Float)
        fun onStart()
    }

    private val listeners = ArrayList<ProgressListener>()

    fun addListener(listener: ProgressListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ProgressListener) {
        listeners.remove(listener)
    }

    /** The catch-up programme playing, or null while live TV plays. */
    var currentItem: EpgItem? = null
        set(value) {
            field = value
            if (value != null) listeners.toList().forEach { it.onStart() }
        }

    val isActive get() = currentItem != null

    /** A catch-up programme plays (the channel keys then do not switch channels). */
    val archiveMode get() = isActive
    val inProgress get() = isActive

    /** Seconds watched, by programme id. */
    private val watched = HashMap<Int, Int>()

    fun progress(item: EpgItem) = watched[item.id] ?: 0
}
