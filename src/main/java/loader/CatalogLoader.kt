package loader

import epg.EpgEntry
import epg.EpgRepository
import javax.inject.Inject
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data

/** The catalogue's content: the day's programmes of the main version's channels (Data), through the EPG repository. */
class CatalogLoader @Inject constructor(private val epg: EpgRepository) {
    /** The channels of Data's list, in its order. */
    fun channels(): List<Channel> = Data.getInstance().getChannels().let { all -> (0 until all.size()).map { all.valueAt(it) } }

    /** The day's programmes of [channels]. */
    suspend fun load(channels: List<Channel>): List<EpgEntry> = channels.flatMap { epg.dayPrograms(it.id) }
}
