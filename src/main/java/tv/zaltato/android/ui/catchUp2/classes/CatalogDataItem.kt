/*
 * Holds one serializable catalog entry and its optional tag data, and turns the tags into a styled
 * summary line. Tags compares and hashes its tag array by content, and builds the text in one
 * pass, coloring the genre and each tag flagged as my with the theme's favorite color.
 */
package tv.zaltato.android.ui.catchUp2.classes

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import androidx.annotation.Keep
import util.toDisplayName
import kotlinx.serialization.Serializable
import tv.zaltato.android.R

@Serializable
data class CatalogDataItem(
    val id: Long,
    val type: Type,
    val title: String,
    val tags: Tags?,
    val description: String,
    val mediaLength: Int,
    val iconId: Int,
    val coverUrl: String = "",
    val fullscreenImg: String = ""
) {

    enum class Type {
        ZALTATO_LIVE, ZALTATO_EPG, LEARN, MEGOGO
    }

    @Serializable
    @Keep
    data class TagValue(val name: String = "", val my: Boolean = false)


    @Serializable
    data class Tags(
        val genre: TagValue,
        val tags: Array<TagValue>,
        val year: Int,
        val pg: Int
    ) {

        /**
         * A data class would compare the Array field by reference, so equals uses contentEquals
         * and hashCode uses contentHashCode to keep equal Tags hashing alike.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Tags) return false
            return genre == other.genre && tags.contentEquals(other.tags) && year == other.year && pg == other.pg
        }

        override fun hashCode(): Int {
            var result = genre.hashCode()
            result = 31 * result + tags.contentHashCode()
            result = 31 * result + year
            result = 31 * result + pg
            return result
        }

        /**
         * Zero or negative year and pg are skipped; the genre is always appended. Example: year
         * 2020, pg 16, one tag "x" gives "2020 16+  " plus the genre's display name, then " #x".
         */
        fun buildDisplayText(context: Context): Spannable {
            val text = SpannableStringBuilder()
            if (year > 0) text.append("$year")
            if (pg > 0) {
                text.append("${if (text.isNotEmpty()) " " else ""}$pg+")
            }

            // The start is taken before the two-space separator, so a colored span also covers
            // that leading whitespace.
            val genreStart = text.length
            text.append("${if (text.isNotEmpty()) "  " else ""}${genre.name.toDisplayName()}")
            if (genre.my) {
                val myColor = TypedValue().also { colorFavorite ->
                    context.theme.resolveAttribute(R.attr.colorFavorite, colorFavorite, true)
                }.data
                text.setSpan(ForegroundColorSpan(myColor), genreStart, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            tags.forEach {
                // As with the genre, the span starts before the leading space of " #name".
                val tagStart = text.length
                text.append(" #${it.name}")
                if (it.my) {
                    // The attribute is resolved again for each flagged tag; its data field is used
                    // as the color int.
                    val myColor = TypedValue().also { colorFavorite ->
                        context.theme.resolveAttribute(R.attr.colorFavorite, colorFavorite, true)
                    }.data
                    text.setSpan(ForegroundColorSpan(myColor), tagStart, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            return text
        }
    }
}
