package appcore

/** What a favourite mark is set on. */
object FavoriteTarget {
    enum class FavoriteType { CHANNEL, TAG, GENRE, ACTOR, YEAR, DIRECTOR }
}
