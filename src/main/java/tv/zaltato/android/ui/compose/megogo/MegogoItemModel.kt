/*
 * Loads one Megogo title's details off the main thread and reshapes them into a `MegogoDetails`
 * published through `item`, and starts playback of single videos or season episodes. Any load
 * error goes to the shared `message` channel instead of `item`. The `init` block starts the detail
 * request as soon as the model is created. `playSeries` depends on that request having finished,
 * because it finds the season in `item.value`. Both play methods fetch a stream URL and hand a
 * playlist to `ChildLock.player`.
 */
package tv.zaltato.android.ui.compose.megogo

import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import models.Episode
import models.Genre
import models.MegogoDetails
import models.Role
import models.Season
import org.json.JSONObject
import playlist.PlaylistItem as PlaybackItem
import playlist.PlaylistRequest as Playlist
import remote.LoadResult
import remote.MegogoApi
import player.ChildLock
import util.toDisplayName
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.R

@Keep
class MegogoItemModel(id: Int,
                      val message: Channel<String>,) : ViewModel() {
    /**
     * Stays null until the detail request succeeds; nothing in this class sets it back to null
     * afterwards.
     */
    val item: MutableStateFlow<MegogoDetails?> = MutableStateFlow(null)
    val close: Channel<Boolean> = Channel()
    val api = MegogoApi()

    init {
        Log.e("MegogoItemModel", "INIT $id")
        viewModelScope.launch {
            // Only the network call runs on the IO dispatcher, and the mapping below runs back in
            // `viewModelScope`.
            when(val itemData = withContext(Dispatchers.IO) { api.fetchDetails(id) }) {
                is LoadResult.Error -> {
                    // `trySend` never suspends, so if the channel cannot take the value right now,
                    // the error text is dropped.
                    message.trySend(itemData.message)
                }
                is LoadResult.Success -> {
                    val data = itemData.value
                    // Positions are numbered from 1, so the second genre in the response gets 1 +
                    // 1 = 2.
                    val genres = data.genres.mapIndexed { index, genre ->
                        Genre(index + 1, genre.id, genre.name)
                    }
                    val extraInfo = ArrayList<String>()
                    if (data.creator.isNotEmpty()) {
                        extraInfo.add(data.creator)
                    }
                    // The studio is added even when it is empty, unlike the creator. For creator
                    // "A", studio "S", cast [X, Y] and 90 minutes, the result is "A, S, <X shown
                    // through toDisplayName>, y, 90 <short_minutes>".
                    extraInfo.add(data.studio)

                    data.cast.forEachIndexed { index, cast ->
                        extraInfo.add(if (index > 0) cast.name.lowercase() else cast.name.toDisplayName())
                    }
                    if (data.durationMinutes > 0) {
                        extraInfo.add(("${data.durationMinutes} ${App.getAppContext().getString(R.string.short_minutes)}"))
                    }

                    val extra = extraInfo.joinToString(separator = ", ")

                    // Only roles whose type is exactly "ROLE" go into this comma-joined string.
                    val actors = data.roles.filter { it.type == "ROLE"  }
                        .map { it.name }
                        .joinToString(separator = ", ")

                    // `sortedBy` is stable, so sorting by name first and then by type groups the
                    // roles by type, with names in order inside each group.
                    val persons = data.roles
                        .sortedBy { it.name }
                        .sortedBy { it.type }
                        .map { Role(it.id, it.name, it.photo, it.type) }
                    // Seasons are ordered by id and seasons with no episodes are dropped; each
                    // season's episodes are also ordered by id.
                    val seasons = data.seasons
                        .sortedBy { it.id }
                        .filter { it.episodes.isNotEmpty() }
                        .map { season ->
                            val episodes = season.episodes.sortedBy { it.id }.map { episode ->
                                Season.SeasonEpisode(episode.id, episode.title, episode.number)
                            }
                            Season(season.id, season.title, episodes)
                        }

                    val episodes = data.episodes.map { episode ->
                        val episodeDescription = ArrayList<String>()
                        if (episode.year.isNotEmpty()) episodeDescription.add(episode.year)
                        // A rating of 7.5 becomes "IMDb 7.5", and an age of "16" becomes "16+";
                        // empty values and a zero rating are skipped.
                        if (episode.rating > 0f) episodeDescription.add("IMDb ${episode.rating}")
                        if (episode.age.isNotEmpty()) episodeDescription.add("${episode.age}+")
                        if (episode.country.isNotEmpty()) episodeDescription.add(episode.country)
                        if (episode.genres.isNotEmpty()) episodeDescription.addAll(episode.genres)
                        if (episode.tags.isNotEmpty()) episodeDescription.addAll(episode.tags)

                        Episode(episode.id, episode.title, episode.image, episode.description,
                            episodeDescription.joinToString(separator = ", "))
                    }

                    // Turns the raw JSON into one "key -> value" line per top-level key. If
                    // parsing or reading any key throws, the whole text becomes "".
                    val json = try {
                        val jsonObject = JSONObject(data.json)
                        val jsonStringBuilder = StringBuilder()
                        val keys: Iterator<String> = jsonObject.keys()
                        while (keys.hasNext()) {
                            val key: String = keys.next()
                            jsonStringBuilder.append("$key -> ${jsonObject.getString(key)}")
                            jsonStringBuilder.append('\n')
                        }

                        jsonStringBuilder.toString()
                    }
                    catch (ex: Exception) {
                        ""
                    }

                    item.value = MegogoDetails(data.id, data.isSeries, data.year, data.title, data.originalTitle,
                        data.country, data.genre, genres, data.ageRating, data.rating, extra, actors, persons, seasons, episodes, json)
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        Log.e("TEST", "CLEAR MegogoItemModel")
    }

    /**
     * Returns true only when the URL fetch succeeds. The playlist then holds just this one item,
     * starting at index 0.
     */
    suspend fun play(id: Int, title: String, description: String): Boolean {
        when(val data = api.fetchVideoUrl(id)) {
            is LoadResult.Error -> {
                message.trySend(data.message)
            }
            is LoadResult.Success -> {
                ChildLock.player.play(
                    Playlist(arrayOf(PlaybackItem(id, data.value, title, description, "")), 0)
                )
                return true
            }
        }

        return false
    }

    suspend fun playSeries(seasonId: Int, id: Int): Boolean {
        when(val videoData = api.fetchVideoUrl(id)) {
            is LoadResult.Error -> {
                message.trySend(videoData.message)
                return false
            }
            is LoadResult.Success -> {
                // This lookup relies on `item` having been filled in by the `init` request. A
                // missing season is reported and play returns false.
                val season = item.value?.seasons?.firstOrNull { it.id == seasonId } ?: run {
                    message.trySend("Not found season $seasonId")
                    return false
                }
                var episodeIndex = -1
                // Episodes are queued in reverse order; only the selected one gets its video URL
                val episodes = season.episodes.asReversed().mapIndexed { index, episode ->
                    val videoUrl = if (episode.id == id) {
                        // The index counts positions in the reversed list. With three episodes,
                        // choosing the first one in id order gives index 2.
                        episodeIndex = index
                        videoData.value
                    } else ""

                    // The season lookup above has already required `item.value` to be non-null.
                    PlaybackItem(episode.id, videoUrl, episode.number, item.value!!.title, "${season.title}, ${episode.title}")
                }

                ChildLock.player.play(Playlist(episodes.toTypedArray(), episodeIndex))
            }
        }

        // True after a successful URL fetch and playback start; both error branches have already
        // returned false.
        return true
    }
}
