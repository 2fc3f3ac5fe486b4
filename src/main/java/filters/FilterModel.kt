package filters

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dn.EpgEntry
import filterrows.FilterItemAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import loader.CatalogLoader
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import utils.pendingFlag

/**
 * The catalogue's filter: the programmes ([rowsState]) that the search text and the chosen channel
 * (row 4) leave; the genre row lists Data's genres, which the programmes do not carry.
 */
class FilterModel(private val loader: CatalogLoader) : ViewModel(), FilterSource {
    val rowsState = MutableStateFlow<List<EpgEntry>>(emptyList())
    /** The six filter rows (genres, years, pg, imdb, channels, country) with their choice. */
    val filtersState = MutableStateFlow<List<List<FilterItemAdapter.Item>>>(emptyList())
    val tagsState = MutableStateFlow<List<Pair<String, Int>>>(emptyList())
    val loadingState = MutableStateFlow(false)
    val queryState = MutableStateFlow("")
    /** Set once the screen's enter animation is over. */
    val entered = pendingFlag()

    private val selected = IntArray(6) { -1 }
    private var channels: List<Channel> = emptyList()
    private var programs: List<EpgEntry> = emptyList()

    init {
        viewModelScope.launch {
            loadingState.value = true
            channels = loader.channels()
            programs = loader.load(channels)
            loadingState.value = false
            update()
        }
    }

    /** Filters by [text] in the programmes' titles; empty shows all. */
    fun search(text: String?) {
        queryState.value = text.orEmpty()
        update()
    }

    override fun select(row: Int, position: Int) {
        selected[row] = if (selected[row] == position) -1 else position
        update()
    }

    override fun toggleTag(position: Int) {}

    private fun update() {
        val data = Data.getInstance()
        val genres = (0 until data.genresCount).mapNotNull { data.getGenre(it)?.name }
        val values = listOf(genres, emptyList(), emptyList(), emptyList(), channels.map { it.title }, emptyList())
        filtersState.value = values.mapIndexed { row, titles -> titles.mapIndexed { i, title -> FilterItemAdapter.Item(title, i == selected[row]) } }
        val channel = channels.getOrNull(selected[4])?.id?.toLong()
        rowsState.value = programs.filter { (channel == null || it.channelId == channel) && it.author.contains(queryState.value, true) }
    }
}
