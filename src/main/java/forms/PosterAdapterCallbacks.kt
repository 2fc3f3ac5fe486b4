package forms

import tv.zaltato.android.ui.right.PosterRecyclerView

/** What the posters' adapter asks of its list: the form's card, and the list's scrolling. */
class PosterAdapterCallbacks(private val list: PosterRecyclerView) {
    /** The data the form shows. */
    val selected: Any? get() = list.posterChange.current

    /** The user chose [data]: the form shows it. */
    fun select(data: Any) {
        list.posterChange.change(data, true)
        list.onActive?.invoke(data)
    }

    fun scrollTo(from: Int, to: Int) {
        // Far jumps are made near the target first, so the smooth scroll stays short.
        if (from - to > 3) list.scrollToPosition(to + 3)
        list.smoothScrollToPosition(to)
    }
}
