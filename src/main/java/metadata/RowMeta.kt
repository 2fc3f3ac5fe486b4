package metadata

import android.content.Context
import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import tv.zaltato.android.data.Data

/** The kinds of OTT meta: tags, genres and countries. */
enum class MetaType { TAG, GENRE, COUNTRY }

/** One meta entry: its name, and its colour (0: the label's own). */
class MetaEntry(val name: String, val color: Int)

/** The OTT meta that rows show (tag names), handing on to the main version's data (Data's tags). */
class RowMeta @Inject constructor() {
    /** This meta again each time the data's state changes (its tags are read anew). */
    val changes: Flow<RowMeta> = callbackFlow {
        val observer = object : Data.DataInitObserver {
            override fun onChangeDataState(state: Int) {
                trySend(this@RowMeta)
            }

            override fun onInitProgress(value: Int, max: Int) {}
        }
        Data.getInstance().registerInitObserver(observer)
        awaitClose { Data.getInstance().unregisterInitObserver(observer) }
    }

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
