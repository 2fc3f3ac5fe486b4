package p

/** Hears a row's focus: [onFocus] with true when one of its items takes focus, false when focus leaves the row. */
fun interface RowFocusListener {
    fun onFocus(focused: Boolean)
}
