package metaitems

import kotlinx.coroutines.flow.Flow

/** A row item with items of its own, shown in a second row under it (ContentFrame). */
interface ExpandableMetaItem : MetaItem {
    fun id(): Long

    /** Its items, loaded after [delay] ms (the focus may move on meanwhile), or null when it has none. */
    fun load(delay: Long): Flow<List<MetaItem>>?
}

/** A row item that is switched on or off; a click is passed on while it is [checked]. */
interface ToggleMetaItem : MetaItem {
    val checked: Boolean
}

/** A row item that can be chosen; a click is passed on while it is [checked]. */
interface CheckMetaItem : MetaItem {
    val checked: Boolean
}
