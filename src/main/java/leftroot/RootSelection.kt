/*
 * Builds the left root menu's rows: toDataItems emits each section's title row and, only while
 * that section is selected, its rows from listRows or epgRows. EPG-mode rows read mapTagGenres, so
 * fill has to run before they show anything.
 */
package leftroot

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.internal.MapTagGenres
import tv.zaltato.android.internal.Playlist

/**
 * The left root's sections and their rows (LeftRootView.applyDataItem reads the ids): in list
 * mode the lists, genres and tags that make the channel list, in EPG mode ([epg]) the genre and tag
 * filter of the programmes on now. A section's title has the section's type code as its id; a
 * row's id packs its reference above the type code.
 */
class RootSelection(private val epg: Boolean) {
    class Section(val id: Long, val title: Int) {
        /**
         * Whether toDataItems expands this section; reset clears it on every section.
         */
        var selected = false
    }

    /** The genres and tags of the programmes on now, with the channels showing them. */
    val mapTagGenres = MapTagGenres()

    /**
     * Section 6 has no branch in listRows or epgRows, so it only ever gives its title row.
     */
    val items = if (epg) listOf(Section(1, R.string.root_item_selected), Section(2, R.string.root_item_title_genres), Section(3, R.string.root_item_title_tags), Section(6, R.string.root_item_player))
    else listOf(Section(1, R.string.root_item_title_lists), Section(2, R.string.root_item_title_genres), Section(3, R.string.root_item_title_tags), Section(6, R.string.root_item_player))

    fun reset() = items.forEach { it.selected = false }

    /** Reads the genres and tags of what the list's channels show now. */
    fun fill() {
        // Unix time in seconds, the form passed to Epg.getFromTime here.
        val now = (System.currentTimeMillis() / 1000).toInt()
        // At most one programme per channel, the first found at now; channels with none are
        // dropped.
        val programmes = Playlist.activeList.mapNotNull { item -> Epg.getFromTime(item.channel.id, now, 1).firstOrNull() }
        programmes.groupBy { it.genre }.forEach { (genre, list) -> mapTagGenres.addGenre(genre, list.map { it.channelId }.toIntArray()) }
        programmes.flatMap { p -> p.tags.map { it to p.channelId } }.groupBy({ it.first }, { it.second })
            .forEach { (tag, ids) -> mapTagGenres.addTag(tag, ids.toIntArray()) }
    }

    private fun text(id: Int) = AppSingleton.getAppContext().getString(id)

    /**
     * Packs ref above an 8-bit type: ref 3 with type 2 gives 770, and a negative ref keeps the id
     * negative, so ref -1 with type 2 gives -254. The fourth positional argument is value, not
     * selected.
     */
    private fun row(ref: Int, type: Int, text: String, value: Any? = null, selected: Boolean = false) =
        DataItem((ref.toLong() shl 8) or type.toLong(), text, R.layout.v2_ui_root_item, value, selected)

    /**
     * A title's id is the bare section id, so its id shr 8 is 0 and PlaylistAdapter.focusPosition
     * never lands on it.
     */
    fun toDataItems(): List<DataItem> = items.flatMap { section ->
        listOf(DataItem(section.id, text(section.title), R.layout.v2_ui_root_title, null, section.selected)) +
            if (section.selected) (if (epg) epgRows(section.id.toInt()) else listRows(section.id.toInt())) else emptyList()
    }

    private fun listRows(type: Int): List<DataItem> {
        val filter = Playlist.filter
        val lists = Playlist.customLists
        return when (type) {
            // A built-in format row is marked only while no custom list is current and
            // activeFormatId equals its id; the add row always follows, the delete row only while
            // customListsActive is above 0.
            1 -> listOf(-2 to R.string.root_list_fav, -1 to R.string.root_list_all, 0 to R.string.root_list_hd, -3 to R.string.root_list_50i).map { (id, name) ->
                row(id shl 8, 1, text(name), selected = (lists?.currentIndex ?: -1) < 0 && Playlist.activeFormatId == id)
            } + lists?.items.orEmpty().mapIndexed { i, entry -> row((i shl 8) or 1, 1, entry.name, selected = lists?.currentIndex == i) } +
                row((-1 shl 8) or 1, 1, text(R.string.root_item_add_list)) +
                (if (Playlist.customListsActive > 0) listOf(row((-2 shl 8) or 1, 1, text(R.string.root_item_delete_list))) else emptyList())
            2 -> {
                val my = Playlist.getGenres().filter { it.my }
                // The my-genres row carries, as its value, whether some genre flagged my is
                // missing from the filter; with no such genre it carries false.
                listOf(row(-1, 2, text(R.string.root_item_my_genres), !my.all { it.id in filter.genges })) +
                    Playlist.getGenres().map { row(it.id, 2, it.name, selected = it.id in filter.genges) }
            }
            3 -> {
                val my = Playlist.getTags().filter { it.my }
                listOf(row(-1, 3, text(R.string.root_item_my_tags), !my.all { it.id in filter.tags })) +
                    Playlist.getTags().map { row(it.id, 3, it.name, selected = it.id in filter.tags) }
            }
            else -> emptyList()
        }
    }

    private fun epgRows(type: Int): List<DataItem> = when (type) {
        // Each selected genre or tag appears here under type 1 with its own type packed into the
        // ref: genre 4 gives ref 1026 and id 262657.
        1 -> listOf(row(-1, 1, text(R.string.root_item_reset), true)) +
            mapTagGenres.getGenres().filter { it.selected }.map { row((it.item.id shl 8) or 2, 1, it.item.name) } +
            mapTagGenres.getTags().filter { it.selected }.map { row((it.item.id shl 8) or 3, 1, it.item.name) }
        2 -> listOf(row(-1, 2, text(R.string.root_item_my_genres), !mapTagGenres.isSelectedGenres)) +
            mapTagGenres.getGenres().map { row(it.item.id, 2, it.item.name, selected = it.selected) }
        3 -> listOf(row(-1, 3, text(R.string.root_item_my_tags), !mapTagGenres.isSelectedTags)) +
            mapTagGenres.getTags().map { row(it.item.id, 3, it.item.name, selected = it.selected) }
        else -> emptyList()
    }
}
