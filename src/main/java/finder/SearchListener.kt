package finder

/** Hears a screen's search box: text typed, a search made, the search cleared. */
interface SearchListener {
    fun onTextChanged(string: String)
    fun onSearch(search: String?)
    fun onClearSearch()
}
