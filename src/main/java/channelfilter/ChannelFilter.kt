package channelfilter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import ott.OttPlaylist
import playlist.FilterEntry
import playlist.FilterGroup
import tv.zaltato.android.data.Data
import tv.zaltato.android.internal.Playlist
import tv.zaltato.channel_list.data.ChannelListModel
import kotlin.coroutines.Continuation

/** An entry of the channel filter: a genre or tag of the list, chosen when selected. */
typealias ChannelFilterItem = FilterEntry
typealias ChannelFilterRecord = FilterEntry

/** The channels the list shows; [reset] when it is to start again from its top. */
class ChannelListModelItem(val channels: List<Playlist.ChannelItem>, val reset: Boolean)

/**
 * The channel list's filter: the genres and tags of [source] as records, and the search [query].
 * [refresh] hands the records chosen and the query to the main data, whose list they narrow, and
 * publishes a snapshot of the records to [filterSource].
 */
class ChannelFilter(
    scope: CoroutineScope,
    private val filterSource: MutableStateFlow<List<ChannelFilterItem>>,
    private val source: FilterGroup?,
    playlist: OttPlaylist,
    channels: OttPlaylist,
    search: OttPlaylist,
) {
    var query: String? = null

    var items: List<ChannelFilterItem> = emptyList()
        private set

    /** Each record's choice as the main data has it. */
    private val applied = HashMap<FilterEntry, Boolean>()

    fun refresh() {
        if (items.isEmpty()) items = source?.entries.orEmpty().onEach { applied[it] = it.selected }
        val data = Data.getInstance()
        items.filter { applied[it] != it.selected }.forEach {
            if (it.list == 1) data.setGenreHandled(it.key, it.selected) else data.setTagHandled(it.key, it.selected)
            applied[it] = it.selected
        }
        if (data.searchString.orEmpty() != query.orEmpty()) data.setSearchString(query.orEmpty())
        // A snapshot of the records: a list of the same instances would equal the last one and
        // not be emitted.
        filterSource.value = items.map { FilterEntry(it.id, it.key, it.name, it.selected, it.list, it.extras) }
    }
}

/** On each rebuild or new filter of the OTT service's list, the model's list is read again. */
class UpdatesCollector(private val model: ChannelListModel, continuation: Continuation<Unit>?) : suspend (Unit) -> Unit {
    override suspend fun invoke(update: Unit) = model.reloader.request(false)
}

/** On each change of the packet's channels, the filter is read again and the list from its top. */
class EventsCollector(private val model: ChannelListModel, continuation: Continuation<Unit>?) : suspend (Unit) -> Unit {
    override suspend fun invoke(event: Unit) {
        model.channelFilter.refresh()
        model.reloader.request(true)
    }
}
