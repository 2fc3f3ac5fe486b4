package portrait

/** Where the portrait panel is: level 0 the channel list, level 1 a chosen channel ([channelId]). */
data class SelectionState(val level: Int = 0, val channelId: Int = -1)

/** A view's place and size, kept to be put back. */
data class ViewBounds(val x: Float, val y: Float, val width: Int, val height: Int)
