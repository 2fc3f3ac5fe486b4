package dn

import javax.inject.Inject
import tv.zaltato.android.internal.Epg

/** The Hilt generation's EPG store, handing on to the EPG of the main version's data (through K3's Epg). */
class EpgRepository @Inject constructor() {
    /** Up to [count] programmes of channel [channelId] that end after [time] (epoch seconds). */
    fun getEpg(channelId: Int, time: Int, count: Int): List<EpgEntry> =
        Epg.getFromTime(channelId, time, count).map { EpgEntry(it.title, it.text, it.stop) }
}

/** A programme as the TV home screen's rows show it: [author] is its title, [end] in epoch seconds. */
class EpgEntry(val author: String, val description: String, val end: Int)
