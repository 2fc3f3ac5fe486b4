package playlist

/** A VOD queue handed to the player: its items and the one to start with. */
class PlaylistRequest(val items: Array<PlaylistItem>, val index: Int)

/** One video of a VOD queue; an empty url is fetched when the item is reached. */
class PlaylistItem(val id: Int, val url: String, val type: String, val title: String, val subtitle: String)
