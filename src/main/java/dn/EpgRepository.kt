package dn

import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import ott.OttPlaylist
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.internal.EpgItem

/** The Hilt generation's EPG store, handing on to the EPG of the main version's data (through K3's Epg). */
class EpgRepository @Inject constructor() {
    /** Up to [count] programmes of channel [channelId] that end after [time] (epoch seconds). */
    fun getEpg(channelId: Int, time: Int, count: Int): List<EpgEntry> =
        Epg.getFromTime(channelId, time, count).map { EpgEntry(it.title, it.text, it.stop) }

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
        val listener = object : Epg.EpgListener {
            override fun onBookmarkChanged(id: Int, isBookmark: Boolean) {}
            override fun onFavoriteChanged(id: Int, isFavorite: Boolean) {}
            override fun onLoading(isLoading: Boolean) {}
            override fun onItemSelected(epgItem: EpgItem?) {}
            override fun onEpgChanged() = send()
        }
        Epg.registerObserver(listener)
        send()
        awaitClose { Epg.unregisterObserver(listener) }
    }

    private companion object {
        const val DAY = 24 * 60 * 60
    }
}

/** A programme as the TV home screen's rows show it: [author] is its title, [end] in epoch seconds. */
class EpgEntry(val author: String, val description: String, val end: Int)

/** A channel's row of the guide: its programmes, and whether the channel is checked. */
class EpgRow(val channelId: Int, val title: String, val programs: List<EpgItem>, val checked: Boolean)
