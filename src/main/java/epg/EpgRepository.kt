package epg

import android.content.Context
import android.os.Handler
import android.os.Looper
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import metaitems.MetaIcon
import metaitems.MetaItem
import tv.zaltato.android.data.Data
import tv.zaltato.android.data.EpgDayCallback
import tv.zaltato.android.data.EpgItem as DataEpgItem
import kotlinx.coroutines.flow.flow
import ott.OttPlaylist
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.internal.EpgItem

/**
 * The Hilt generation's EPG store, handing on to the EPG of the main version's data (through K3's Epg).
 * Collected, it gives the active channel's programme on air, again after each EPG update.
 */
class EpgRepository @Inject constructor() : Flow<EpgEntry?> by nowOnAir() {
    private val observers = HashMap<Styleable, Epg.EpgListener>()

    /** Up to [count] programmes of channel [channelId] that end after [time] (epoch seconds). */
    fun getEpg(channelId: Int, time: Int, count: Int): List<EpgEntry> =
        Epg.getFromTime(channelId, time, count).map { EpgEntry(it.title, it.text, it.stop, it.id.toLong(), channelId.toLong(), it.start) }

    /** Today's programmes of channel [channelId] (the main EPG's day), none when it fails. */
    suspend fun dayPrograms(channelId: Int): List<EpgEntry> = suspendCancellableCoroutine { continuation ->
        Data.getInstance().getEpgDay(channelId, System.currentTimeMillis() / 1000, object : EpgDayCallback {
            override fun onSuccess(channelId: Int, items: Array<DataEpgItem>) =
                continuation.resume(items.map { EpgEntry(it.title.orEmpty(), it.text.orEmpty(), it.stop.toInt(), it.id, channelId.toLong(), it.start.toInt(), it.genre, it.tags ?: IntArray(0)) })

            override fun onError(channelId: Int, message: String) = continuation.resume(emptyList())
        }, Handler(Looper.getMainLooper()))
    }

    /** [observer] hears each update of the EPG. */
    fun registerObserver(observer: Styleable) {
        observers[observer] = changes { observer.onEpgUpdated(-1) }.also(Epg::registerObserver)
    }

    fun unregisterObserver(observer: Styleable) {
        observers.remove(observer)?.let(Epg::unregisterObserver)
    }

    /** The programmes by channel id that the guide's channel cache keeps. */
    val programs = HashMap<Int, List<EpgItem>>()

    /** The ids of the channels in [programs], in the order they came. */
    val channels = ArrayList<Int>()

    /**
     * The guide's rows of [playlist]: each of its channels with the programmes that end after now
     * plus [fraction] of a day (those of [programs], else the main EPG's), checked when in [selection].
     */
    fun flow(playlist: OttPlaylist, selection: List<Long>, fraction: Float): Flow<List<EpgRow>> = flow {
        val time = (System.currentTimeMillis() / 1000 + fraction * DAY).toInt()
        emit(playlist.channels().map { channel ->
            val items = programs[channel.id] ?: Epg.getFromTime(channel.id, time, 2).toList()
            EpgRow(channel.id, channel.title, items.filter { it.stop > time }, channel.id.toLong() in selection)
        })
    }

    /** The programmes of the list's channels by channel id: now, and each time the main EPG is loaded again. */
    fun updates(): Flow<Map<Int, List<EpgItem>>> = callbackFlow {
        fun send() {
            val time = (System.currentTimeMillis() / 1000).toInt()
            trySend(OttPlaylist().channels().associate { it.id to Epg.getFromTime(it.id, time, 2).toList() })
        }
        val listener = changes { send() }
        Epg.registerObserver(listener)
        send()
        awaitClose { Epg.unregisterObserver(listener) }
    }

    private companion object {
        const val DAY = 24 * 60 * 60
    }
}

/** A K3 EPG listener that calls [onChanged] on each update of the EPG. */
private fun changes(onChanged: () -> Unit) = object : Epg.EpgListener {
    override fun onBookmarkChanged(id: Int, isBookmark: Boolean) {}
    override fun onFavoriteChanged(id: Int, isFavorite: Boolean) {}
    override fun onLoading(isLoading: Boolean) {}
    override fun onItemSelected(epgItem: EpgItem?) {}
    override fun onEpgChanged() = onChanged()
}

/** The active channel's programme on air: now, then after each EPG update. */
private fun nowOnAir(): Flow<EpgEntry?> = callbackFlow {
    fun send() = trySend(Data.getInstance().activeChannelId.let { id ->
        Epg.getFromTime(id, (System.currentTimeMillis() / 1000).toInt(), 1).firstOrNull()
            ?.let { EpgEntry(it.title, it.text, it.stop, it.id.toLong(), id.toLong(), it.start) }
    })
    send()
    val listener = changes { send() }
    Epg.registerObserver(listener)
    awaitClose { Epg.unregisterObserver(listener) }
}

/**
 * A programme: [author] is its title, [description] its text, [start] and [end] in epoch seconds,
 * [id] and [channelId] the EPG's, [genre] and [tags] the ids of Data's genres and tags. A row shows it as a meta item.
 */
class EpgEntry(
    val author: String,
    val description: String,
    val end: Int,
    val id: Long = 0L,
    val channelId: Long = 0L,
    val start: Int = 0,
    val genre: Int = 0,
    val tags: IntArray = IntArray(0),
) : MetaItem {
    val status: ProgramStatus
        get() = (System.currentTimeMillis() / 1000).let { now ->
            if (end <= now) ArchiveStatus else if (start <= now) LiveStatus else UpcomingStatus
        }

    override fun title(context: Context): CharSequence = author
    override fun spannedTags(context: Context): CharSequence? = null
    override suspend fun loadDescription(context: Context): CharSequence = description
    override val icon: MetaIcon? get() = null
}

/** A channel's row of the guide: its programmes, and whether the channel is checked. */
class EpgRow(val channelId: Int, val title: String, val programs: List<EpgItem>, val checked: Boolean)
