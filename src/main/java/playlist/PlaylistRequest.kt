package playlist

import androidx.lifecycle.MutableLiveData

/** A VOD queue handed to the player: its items and the one playing (from the one to start with). */
class PlaylistRequest(val items: Array<PlaylistItem>, index: Int) {
    val indexLive = MutableLiveData(index)
    val index get() = indexLive.value ?: 0

    fun current() = items.getOrNull(index)
}

/** One video of a VOD queue; an empty url is fetched when the item is reached. */
class PlaylistItem(val id: Int, val url: String, val type: String, val title: String, val subtitle: String)
