package tv.zaltato.android.internal

import androidx.annotation.Keep
import appcore.FavoriteTarget

@Keep
data class GenreTagItem(
    val id: Int,
    val name: String,
    private val my_: Boolean,
    val type: Int
) {
    /**
     * Only type 1 is a genre. Any other value maps to TAG.
     */
    val t = if (type == 1) FavoriteTarget.FavoriteType.GENRE else FavoriteTarget.FavoriteType.TAG

    // Current favorite state; a change is pushed to the playlist and to Auth
    var my: Boolean = my_
        set(value) {
            // Construction assigns my_ directly, so it notifies nobody.
            if (field != value) {
                field = value
                Playlist.setFavorite(id, value, t)
                Auth.sendEvent(id, value, t)
            }
        }
}
