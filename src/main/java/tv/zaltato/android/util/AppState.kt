package tv.zaltato.android.util

import kotlinx.coroutines.flow.MutableStateFlow
import tv.zaltato.android.internal.Playlist
import leftroot.DataItem
import leftroot.RootSelection

/**
 * Whether the app's main screen is the active one; a screen shown in its place sets it to false.
 * Also the K3 channel list's UI state, which the list's views collect.
 */
object AppState {
    @Volatile
    private var active = false

    fun setActive(active: Boolean) {
        this.active = active
    }

    /** The channels the list shows, as Playlist built them last. */
    val channels = MutableStateFlow<List<Playlist.ChannelItem>>(emptyList())

    /** The list is in a custom list's own order. */
    val customOrder get() = Playlist.customListsActive > 0

    val activeChannelId = MutableStateFlow(0)

    /** The moment the list's programmes are shown for, in ms. */
    val time = MutableStateFlow(System.currentTimeMillis())

    /** Catch-up: the list looks back from now instead of ahead. */
    val archiveMode = MutableStateFlow(false)

    /** The rows show the next programme instead of the current one. */
    val next = MutableStateFlow(false)

    val expanded = MutableStateFlow(false)
    val expandRequested = MutableStateFlow(false)

    var epgMode = false
        private set

    fun updateEpgMode(value: Boolean) {
        epgMode = value
    }

    /** What the left root's list dialogs are to do: add a custom list, delete the one shown, or nothing. */
    enum class ListAction { NONE, ADD_LIST, DELETE_LIST }

    val listAction = MutableStateFlow(ListAction.NONE)

    /** The left root's rows. */
    val visibleItems = MutableStateFlow<List<DataItem>>(emptyList())

    /** The left root's sections in list mode and in EPG mode. */
    val channelSelection = RootSelection(false)
    val genreSelection = RootSelection(true)

    /** The list's channels whose programme on now passes the EPG mode's genre and tag selection. */
    fun channelItems() = Playlist.activeList.filter { genreSelection.mapTagGenres.isActiveChannel(it.channel.id) }

    /** The left root has opened: its rows show the mode's sections as they are now. */
    fun onMenuOpened() {
        if (epgMode) genreSelection.fill()
        visibleItems.value = (if (epgMode) genreSelection else channelSelection).toDataItems()
    }
}
