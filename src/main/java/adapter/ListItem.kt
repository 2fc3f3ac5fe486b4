package adapter

/** One row of an [ItemAdapterBase]: its stable [id], and whether it is selected and enabled. */
open class ListItem(val id: Long, val selected: Boolean, val enabled: Boolean)
