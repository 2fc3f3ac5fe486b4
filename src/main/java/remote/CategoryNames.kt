package remote

/**
 * Names of Megogo's category and genre ids. The tree holds no table of them, so an id is shown as
 * its number.
 */
object CategoryNames {
    fun categoryName(id: Int): String = id.toString()
    fun genreName(id: Int): String = id.toString()
}
