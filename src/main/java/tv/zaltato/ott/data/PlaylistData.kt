package tv.zaltato.ott.data

/** What the OTT service's list data is narrowed to. */
object PlaylistData {
    sealed class Filter {
        /** The whole list. */
        object All : Filter()

        /** The user's own list [id]. */
        class CustomList(val id: Long) : Filter()
    }
}
