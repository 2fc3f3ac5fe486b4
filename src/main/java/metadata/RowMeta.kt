package metadata

import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import tv.zaltato.android.data.Data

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
}
