package streams

import androidx.lifecycle.LiveData
import player.StreamEntry

/** What the streams panel shows and reports back: the stream's choices and its audio tracks. */
interface StreamsContract {
    fun icon(): ItemIcon?
    fun title(): String?

    /** The chosen audio track, as a label. */
    fun detailsLabel(): String

    /** The chosen stream, as a label. */
    fun currentLabel(): String

    /** The audio tracks. */
    fun detailsState(): LiveData<*>

    /** The stream's choices. */
    fun trackItemsState(): LiveData<List<TrackItem>>

    fun secondaryState(): LiveData<*>

    fun onOptionSelected(itemData: Any)
    fun onDetailsSelected(itemData: Any)
    fun onFocusChanged(focused: Boolean)
    fun onDataChanged(data: Any?)
}

/** A screen that shows the streams panel: its streams, and the auto-hide to restore when the panel closes. */
interface StreamsProvider {
    fun streams(): StreamsContract
    fun restoreAutoHide()
}

/** A panel's icon, a drawable resource. */
class ItemIcon(val drawable: Int)

/** A row of the panel: whether it is the chosen one, its title, and what it stands for. */
data class TrackItem(val isActive: Boolean, val title: String?, val data: Any)

/** A choice of stream: its label, the frame size and rate where known, and the player's entry. */
data class StreamOption(
    val isSelected: Boolean,
    val label: String?,
    val width: Int,
    val height: Int,
    val frameRate: Int,
    val entry: StreamEntry,
)
