/*
 * Builds a favourite add or remove URL from the ChildLock key, the item id and its type, then
 * sends it through sendFavRequest on the IO dispatcher; any exception is logged and swallowed, so
 * callers never see a failure.
 */
package tv.zaltato.android.internal

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import appcore.FavoriteTarget
import player.ChildLock

suspend fun sendFav(id: Int, fav: Boolean, type: FavoriteTarget.FavoriteType) {
    try {
        // Example: id 5, fav true and CHANNEL give a URL ending in
        // "&value=5&action=add&type=channel", with the key inserted as-is after "key=".
        val url = "https://user.streaming.example/fav?key=" + ChildLock.key + "&value=" + id +
                "&action=" + (if (fav) "add" else "remove") + "&type=" +
                when (type) {
                    FavoriteTarget.FavoriteType.CHANNEL -> "channel"
                    FavoriteTarget.FavoriteType.TAG -> "tag"
                    FavoriteTarget.FavoriteType.GENRE -> "genre"
                    FavoriteTarget.FavoriteType.ACTOR -> "actor"
                    FavoriteTarget.FavoriteType.YEAR -> "year"
                    FavoriteTarget.FavoriteType.DIRECTOR -> "director"
                }

        // sendFavRequest makes a blocking network call, so it is moved off the calling dispatcher.
        withContext(Dispatchers.IO) {
            sendFavRequest(url)
        }
    } catch (ex: Exception) {
        Log.e("FAV G|T", ex.javaClass.simpleName + ": " + ex.message)
    }
}
