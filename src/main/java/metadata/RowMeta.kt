package metadata

import javax.inject.Inject
import tv.zaltato.android.data.Data

/** The OTT meta that rows show (tag names), handing on to the main version's data (Data's tags). */
class RowMeta @Inject constructor() {
    /** The name of tag [id], or null when the packet has no such tag. */
    fun tagName(id: Int): String? = Data.getInstance().let { data ->
        (0 until data.tagsCount).firstNotNullOfOrNull { i -> data.getTag(i)?.takeIf { it.id == id }?.name }
    }
}
