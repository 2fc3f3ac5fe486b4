package filters

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import epg.EpgEntry
import filterrows.FilterItemAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import loader.CatalogLoader
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.data.Tag
import tv.zaltato.android.internal.MapTagGenres
import utils.pendingFlag

/**
 * The catalogue's filter: the programmes ([rowsState]) that the search text, the chosen genre (row 0)
 * and channel (row 4) and the chosen tags (any of them; [tagsState] lists Data's tags) leave.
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
    private var tags: List<Tag> = emptyList()
    private val tagSelection = MapTagGenres()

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

    override fun toggleTag(position: Int) {
        tags.getOrNull(position)?.let { tagSelection.toggleTag(it.id) }
        update()
    }

    private fun update() {
        val data = Data.getInstance()
        val genres = (0 until data.genresCount).mapNotNull { data.getGenre(it) }
        tags = (0 until data.tagsCount).mapNotNull { data.getTag(it) }
        tagsState.value = tags.map { it.name to 0 }
        val values = listOf(genres.map { it.name }, emptyList(), emptyList(), emptyList(), channels.map { it.title }, emptyList())
        filtersState.value = values.mapIndexed { row, titles -> titles.mapIndexed { i, title -> FilterItemAdapter.Item(title, i == selected[row]) } }
        val channel = channels.getOrNull(selected[4])?.id?.toLong()
        val genre = genres.getOrNull(selected[0])?.id
        val active = tagSelection.activeTags
        rowsState.value = programs.filter { (channel == null || it.channelId == channel) && (genre == null || it.genre == genre) &&
            (active.isEmpty() || it.tags.any { tag -> tag in active }) && it.author.contains(queryState.value, true) }
    }
}
