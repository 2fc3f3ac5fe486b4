package tv.zaltato.android.util

import kotlinx.coroutines.flow.MutableStateFlow
import tv.zaltato.android.internal.Playlist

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
}
