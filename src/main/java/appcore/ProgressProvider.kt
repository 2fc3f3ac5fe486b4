package appcore

import android.database.Observable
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

    /** Hears the catch-up list of the player: its items, the one playing, progress, messages and the settings. */
    interface Listener {
        fun onSettingsChanged(values: AppConfig.AppSettingsValues)
        fun onProgressItemsChanged()
        fun onProgressCleared()
        fun onProgressItemChanged(r: EpgItem?)
        fun onProgress(position: Int, fraction: Float)
        fun onMessage(message: String)
    }

    class Observers : Observable<Listener>() {
        fun forEach(action: (Listener) -> Unit) = synchronized(mObservers) { mObservers.toList() }.forEach(action)
    }

    val observers = Observers()

    fun register(listener: Listener) = observers.registerObserver(listener)

    /** A catch-up programme played, as the player's catch-up list shows it. */
    class Item(val epgItem: EpgItem)

    /** The catch-up programmes played, in the order they were first played. */
    val items = ArrayList<Item>()

    /** The catch-up programme playing, or null while live TV plays. */
    var currentItem: EpgItem? = null
        set(value) {
            field = value
            if (value != null) listeners.toList().forEach { it.onStart() }
            if (value != null && items.none { it.epgItem.id == value.id }) {
                items.add(Item(value))
                observers.forEach { it.onProgressItemsChanged() }
            }
            observers.forEach { it.onProgressItemChanged(value) }
        }

    val isActive get() = currentItem != null

    /** A catch-up programme plays (the channel keys then do not switch channels). */
    val archiveMode get() = isActive
    val inProgress get() = isActive

    /** Seconds watched, by programme id. */
    private val watched = HashMap<Int, Int>()

    fun progress(item: EpgItem) = watched[item.id] ?: 0

    /** The catch-up player is [seconds] into [item]: kept as watched and told to the listeners as a fraction of its length. */
    fun onPosition(item: EpgItem, seconds: Int) {
        watched[item.id] = seconds
        val fraction = seconds.toFloat() / (item.stop - item.start)
        listeners.toList().forEach { it.onProgress(item.id, fraction) }
        observers.forEach { it.onProgress(seconds, fraction) }
    }
}
