package filters

/** A catalogue's filter, as its filter panel sets it: the value at [position] of filter row [row] (0 genres … 5 country), a tag. */
interface FilterSource {
    fun select(row: Int, position: Int)

    fun toggleTag(position: Int)
}
