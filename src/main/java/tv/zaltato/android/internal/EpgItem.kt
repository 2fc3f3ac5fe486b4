/*
 * Describes one program guide entry, whose genre and tags feed filtering, with favorite and
 * bookmark flags starting false.
 */
package tv.zaltato.android.internal

import androidx.annotation.Keep

@Keep
data class EpgItem(val id: Int, val start: Int, val stop: Int, val title: String, val text: String,
                   val genre: Int, val tags: IntArray, val progId: Int, val channelId: Int,
                   val year: Int, val pg: Int, val country: Array<String>) {
	var favorite = false
	var bookmark = false
}
