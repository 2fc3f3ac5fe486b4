package remote

/**
 * Names of Megogo's category and genre ids. No file of the tree names them (the catalogue's answer
 * gives ids only), so each name is the id's number: the dashboard's Megogo cards show ids.
 */
object CategoryNames {
    fun categoryName(id: Int): String = id.toString()
    fun genreName(id: Int): String = id.toString()
}
