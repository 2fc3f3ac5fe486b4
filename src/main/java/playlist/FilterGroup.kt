package playlist

/** A titled group of filter entries. */
class FilterGroup(val title: String, val entries: List<FilterEntry>)

/** One filter entry: its [id], its [key] (position) in its [list], its name and whether it is on. */
class FilterEntry(val id: Int, val key: Int, val name: String, var selected: Boolean, val list: Int, val extras: Int)
