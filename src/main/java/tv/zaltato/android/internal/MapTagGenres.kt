/*
 * Maps each genre id and tag id to the channels it covers and keeps the user's genre and tag
 * selections. isActiveChannel tests a channel against those selections. Every method that adds a
 * selection checks first, so selection lists hold no duplicates. Names and favorite flags are read
 * from Playlist.
 */
package tv.zaltato.android.internal

import androidx.annotation.Keep

@Keep
class MapTagGenres {
    /**
     * Key is a genre id, and the value holds the channel ids that isActiveChannel searches.
     */
    private val genres = HashMap<Int, IntArray>()
    private val tags = HashMap<Int, IntArray>()
    /**
     * Held in the order chosen; an id missing from the maps matches no channel.
     */
    private val selectedGenres = mutableListOf<Int>()
    private val selectedTags = mutableListOf<Int>()

    fun addGenre(id: Int, ids: IntArray) {
        // Ids of zero or below are ignored, and re-adding an id replaces its channel list.
        if (id <= 0) return
        genres[id] = ids
    }

    fun addTag(id: Int, ids: IntArray) {
        if (id <= 0) return
        tags[id] = ids
    }

    fun getGenres(): List<GenreTagSelection> {
        val result = ArrayList<GenreTagSelection>(genres.size)
        // Order follows HashMap iteration; an id unknown to Playlist gets a non-favorite
        // placeholder named "Error".
        for ((id, _) in genres) {
            val item = Playlist.getGenre(id) ?: GenreTagItem(id, "Error", false, 0)
            val selected = id in selectedGenres
            result.add(GenreTagSelection(item, selected))
        }
        return result
    }

    fun getTags(): List<GenreTagSelection> {
        val result = ArrayList<GenreTagSelection>(tags.size)
        for ((id, _) in tags) {
            val item = Playlist.getTag(id) ?: GenreTagItem(id, "Error", false, 1)
            val selected = id in selectedTags
            result.add(GenreTagSelection(item, selected))
        }
        return result
    }

    fun clearSelect() {
        selectedGenres.clear()
        selectedTags.clear()
    }

    val activeGenres: IntArray
        get() = selectedGenres.toIntArray()

    val activeTags: IntArray
        get() = selectedTags.toIntArray()

    fun isActiveChannel(id: Int): Boolean {
        // A channel passes when it matches at least one selected genre and at least one selected
        // tag, and an empty selection matches everything. For example, with genres[3] = [10, 11],
        // genre 3 selected and no tags selected, channel 10 passes and channel 12 does not.
        val hasGenres = selectedGenres.isEmpty() || selectedGenres.any { genres[it]?.contains(id) == true }
        val hasTags = selectedTags.isEmpty() || selectedTags.any { tags[it]?.contains(id) == true }
        return hasGenres && hasTags
    }

    val isSelected: Boolean
        get() = selectedGenres.isNotEmpty() || selectedTags.isNotEmpty()

    val isSelectedGenres: Boolean
        get() = selectedGenres.isNotEmpty()

    val isSelectedTags: Boolean
        get() = selectedTags.isNotEmpty()

    fun toggleGenre(id: Int) {
        if (id in selectedGenres) {
            selectedGenres.remove(id)
        } else {
            selectedGenres.add(id)
        }
    }

    fun toggleTag(id: Int) {
        if (id in selectedTags) {
            selectedTags.remove(id)
        } else {
            selectedTags.add(id)
        }
    }

    /**
     * Affects only genres that Playlist marks as favorite; other selections stay.
     */
    fun setMyGenre(value: Boolean) {
        for (genre in Playlist.getGenres()) {
            if (genre.my) {
                if (value) {
                    if (genre.id !in selectedGenres) {
                        selectedGenres.add(genre.id)
                    }
                } else if (genre.id in selectedGenres) {
                    selectedGenres.remove(genre.id)
                }
            }
        }
    }

    fun setMyTag(value: Boolean) {
        for (tag in Playlist.getTags()) {
            if (tag.my) {
                if (value) {
                    if (tag.id !in selectedTags) {
                        selectedTags.add(tag.id)
                    }
                } else if (tag.id in selectedTags) {
                    selectedTags.remove(tag.id)
                }
            }
        }
    }

    /**
     * Returns whether the id was selected before the call.
     */
    fun deselectGenre(id: Int): Boolean {
        return if (id in selectedGenres) {
            selectedGenres.remove(id)
            true
        } else {
            false
        }
    }

    fun deselectTag(id: Int): Boolean {
        return if (id in selectedTags) {
            selectedTags.remove(id)
            true
        } else {
            false
        }
    }

    data class GenreTagSelection(
        val item: GenreTagItem,
        val selected: Boolean
    ) {
        override fun toString(): String = "GTItem(item=$item, selected=$selected)"
    }
}
