package metaitems

import android.content.Context
import metadata.RowMeta

/** An item that a row's meta panel (RowMetaView) shows: title, tags, its description (loaded) and icon. */
interface MetaItem {
    fun title(context: Context): CharSequence?

    fun spannedTags(context: Context): CharSequence?

    suspend fun loadDescription(context: Context): CharSequence?

    val icon: MetaIcon?
}

/** An item whose tags are ids of the OTT meta; [spannedTags] with the meta shows each as "#name". */
interface TagsMetaItem : MetaItem {
    val tagIds: List<Int>

    fun spannedTags(context: Context, meta: RowMeta): CharSequence =
        tagIds.mapNotNull { meta.tagName(it) }.joinToString(" ") { "#$it" }
}

/** A meta item's icon: an image at [UrlIcon.url], or a drawable resource drawn at [ResourceIcon.scale] of the icon's height. */
sealed class MetaIcon

data class UrlIcon(val url: String) : MetaIcon()

data class ResourceIcon(val resId: Int, val scale: Float) : MetaIcon()
