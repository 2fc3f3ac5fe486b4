package metadata

import android.content.Context
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import tv.zaltato.android.data.Data
import appcore.FavoriteTarget
import tv.zaltato.android.internal.Playlist

/** The kinds of OTT meta: tags, genres and countries. */
enum class MetaType { TAG, GENRE, COUNTRY }

/** One meta entry: its name, and its colour (0: the label's own). */
class MetaEntry(val name: String, val color: Int)

/** The OTT meta that rows show (tag names), handing on to the main version's data (Data's tags). */
class RowMeta @Inject constructor() {
    /** The name of tag [id], or null when the packet has no such tag. */
    fun tagName(id: Int): String? = Data.getInstance().let { data ->
        (0 until data.tagsCount).firstNotNullOfOrNull { i -> data.getTag(i)?.takeIf { it.id == id }?.name }
    }

    /** Tag or genre [id] of Data's packet (which has no colours nor countries), or null when it has none. */
    fun find(type: MetaType, id: Int): MetaEntry? = Data.getInstance().let { data ->
        when (type) {
            MetaType.TAG -> tagName(id)
            MetaType.GENRE -> (0 until data.genresCount).firstNotNullOfOrNull { i -> data.getGenre(i)?.takeIf { it.id == id }?.name }
            MetaType.COUNTRY -> null
        }?.let { MetaEntry(it, 0) }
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

/**
 * A media's meta line: year, countries, genres (ids of [meta]), length in minutes, age limit
 * ([age] > 0), [labels] and quality, those known, joined by " · ".
 */
fun metaLine(
    context: Context, meta: RowMeta, age: Int, year: Int, countries: List<String>, genres: List<Int>,
    duration: Int, labels: List<String>, quality: String?,
): String = listOfNotNull(
    year.takeIf { it > 0 }?.toString(),
    countries.joinToString(", ").ifEmpty { null },
    genres.mapNotNull { meta.find(MetaType.GENRE, it)?.name }.joinToString(", ").ifEmpty { null },
    duration.takeIf { it > 0 }?.let { "$it " + context.getString(tv.zaltato.android.R.string.short_minutes) },
    age.takeIf { it > 0 }?.let { "$it+" },
    *labels.toTypedArray(),
    quality,
).joinToString(" · ")
