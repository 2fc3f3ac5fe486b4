package tv.zaltato.android.internal

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Data
import tv.zaltato.android.util.AppState
import tv.zaltato.android.data.EpgItem as DataEpgItem

/** The K3 programme guide. It hands on to the main EPG, data/Data (native-data). */
object Epg {
    /** The left panel shows the programme guide instead of the channel list; the list's state and [Observer]s follow. */
    var epgMode = false
        set(value) {
            if (field == value) return
            field = value
            AppState.updateEpgMode(value)
            modeObservers.toList().forEach { it.animateEpgMode(value) }
        }

    /** Hears the guide open beside the player or close. */
    interface Observer {
        fun animateEpgMode(epgMode: Boolean)
    }

    private val modeObservers = ArrayList<Observer>()

    fun registerObserver(observer: Observer) {
        modeObservers.add(observer)
    }

    fun unregisterObserver(observer: Observer) {
        modeObservers.remove(observer)
    }

    /** Hears the programme marks and the guide's loading. */
    interface EpgListener {
        fun onBookmarkChanged(id: Int, isBookmark: Boolean)
        fun onFavoriteChanged(id: Int, isFavorite: Boolean)
        fun onLoading(isLoading: Boolean)
        fun onItemSelected(epgItem: EpgItem?)
        fun onEpgChanged()
    }

    private val observers = ArrayList<EpgListener>()

    fun registerObserver(listener: EpgListener) {
        observers.add(listener)
    }

    fun unregisterObserver(listener: EpgListener) {
        observers.remove(listener)
    }

    /** Loads the programmes again (the main EPG), off the main thread, then tells the listeners. */
    fun reload() {
        AppSingleton.addThread("UpdEpg", Runnable {
            Data.getInstance().updateEpg()
            Handler(Looper.getMainLooper()).post { observers.toList().forEach { it.onEpgChanged() } }
        })
    }

    /** Loads the channel list and EPG of the key's packet; false when that fails. */
    fun tryInit(key: String) = Data.getInstance().ReInit(key)

    /**
     * Up to count programmes of the channel that have not ended at time (unix seconds), from the
     * programmes the main EPG holds for now and next.
     */
    fun getFromTime(channelId: Int, time: Int, count: Int): Array<EpgItem> {
        val items = Array(2) { DataEpgItem() }
        Data.getInstance().getEpg(channelId, items)
        return items.filter { it.start != 0L && it.stop > time }.take(count).map {
            EpgItem(it.id.toInt(), it.start.toInt(), it.stop.toInt(), it.title, it.text, it.getGenre(), it.tags ?: IntArray(0),
                it.id.toInt(), channelId, 0, 0, emptyArray())
        }.toTypedArray()
    }

    /** The channel's programmes between [from] and [to] (unix seconds), from its whole EPG (EpgUpdater). */
    suspend fun getRange(channelId: Int, from: Int, to: Int): Array<EpgItem> = withContext(Dispatchers.IO) {
        EpgUpdater().getChannel(channelId)?.filterNotNull()?.filter { it.stop > from && it.start < to }?.toTypedArray() ?: emptyArray()
    }
}
