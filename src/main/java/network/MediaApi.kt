/*
 * Fetches a Megogo video's details and its stream URL and hands both back as a MediaResult.
 * Details are requested from ApiClient.MEGOGO_URL's video path with the id in the query and
 * decoded into Item; the URL comes from MegogoApi.fetchVideoUrl. Each LoadResult becomes Success
 * with its value or Error with its message.
 */
package network

import kotlinx.serialization.Serializable
import remote.ApiClient
import remote.LoadResult
import remote.MegogoApi

/** A Megogo video's details (as the media screen reads them) and its stream URL, through MegogoApi's server. */
class MediaApi {

    /**
     * One MegogoApi per MediaApi, used here only for the stream URL.
     */
    private val megogo = MegogoApi()

    suspend fun loadData(id: Int): MediaResult<Item> =
        ApiClient.megogoRequest("${ApiClient.MEGOGO_URL}/video?id=$id") { ApiClient.json.decodeFromString(Item.serializer(), it) }.toMediaResult()

    suspend fun loadUrl(id: Int): MediaResult<String> = megogo.fetchVideoUrl(id).toMediaResult()

    private fun <T> LoadResult<T>.toMediaResult(): MediaResult<T> = when (this) {
        is LoadResult.Success -> MediaResult.Success(value)
        is LoadResult.Error -> MediaResult.Error(message)
    }

    /**
     * Fields with defaults may be missing from the answer; id and title have none, so an answer
     * without them fails to decode.
     */
    @Serializable
    class Item(
        val id: Int,
        val title: String,
        val image: String = "",
        val type: String = "",
        val age: Int = 0,
        val imdb: Float = 0f,
        val country: String = "",
        val year: String = "",
        val genres: List<MegogoApi.Named> = emptyList(),
        val duration: Int = 0,
        val persons: List<Person> = emptyList(),
        val ads: List<Ad> = emptyList(),
        val seasons: List<Season> = emptyList(),
        val extras: List<Extra> = emptyList()
    )

    @Serializable
    class Person(val id: Int, val name: String, val image: String = "", val role: String = "")

    @Serializable
    class Ad(val title: String)

    @Serializable
    class Season(val id: Int, val title: String = "", val episodes: List<Episode> = emptyList())

    @Serializable
    class Episode(val id: Int, val title: String = "", val description: String = "", val image: String = "")

    /**
     * A related video, read with the same kind of defaults as Item.
     */
    @Serializable
    class Extra(
        val id: Int,
        val title: String = "",
        val image: String = "",
        val type: String = "",
        val age: Int = 0,
        val rating: Float = 0f,
        val country: String = "",
        val year: String = "",
        val duration: Int = 0,
        val description: String = ""
    )
}
