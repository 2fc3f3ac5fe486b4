package metadata

import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import tv.zaltato.android.data.Data
import uc.FavoriteTarget
import tv.zaltato.android.internal.Playlist

/** The OTT meta that rows show (tag names), handing on to the main version's data (Data's tags). */
class RowMeta @Inject constructor() {
    /** The name of tag [id], or null when the packet has no such tag. */
    fun tagName(id: Int): String? = Data.getInstance().let { data ->
        (0 until data.tagsCount).firstNotNullOfOrNull { i -> data.getTag(i)?.takeIf { it.id == id }?.name }
    }

    /** Each change of the genres and tags (the K3 list's, which Data's load makes). */
    val metaChanges: Flow<Unit> get() = callbackFlow {
        val listener = object : Playlist.PlaylistListener {
            override fun onChannelsChanged() {}
            override fun onFilterChanged() {}
            override fun onFavoriteChanged(type: FavoriteTarget.FavoriteType) {}
            override fun onError(message: String) {}
            override fun onGenreChanged() { trySend(Unit) }
            override fun onTagChanged() { trySend(Unit) }
        }
        Playlist.registerObserver(listener)
        awaitClose { Playlist.mObservers.remove(listener) }
    }

    /** This meta again at each change of the genres and tags. */
    val changes: Flow<RowMeta> get() = metaChanges.map { this }
}
