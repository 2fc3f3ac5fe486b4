/*
 * Fetches a Megogo item's details and its stream URL through ApiClient.megogoRequest. That call
 * runs the GET on the IO dispatcher and turns a failed HTTP status, an empty envelope data or any
 * thrown exception into LoadResult.Error. fetchDetails decodes the data with the shared Json,
 * which ignores unknown keys. fetchVideoUrl returns the data string unchanged. The nested
 * serializable classes give defaults to most fields, so a reply may omit any field except those
 * without one, such as Item's id and title.
 */
package remote

import kotlinx.serialization.Serializable

/** A Megogo film's or series' details and its video's stream URL. */
class MegogoApi {

    /** Details of [id]; [Item.json] keeps the reply's data as it came. */
    suspend fun fetchDetails(id: Int): LoadResult<Item> =
        ApiClient.megogoRequest("${ApiClient.MEGOGO_URL}/video?id=$id") {
            // copy runs after decoding, so Item.json always holds the whole data string, replacing
            // any "json" key the payload itself carried.
            ApiClient.json.decodeFromString(Item.serializer(), it).copy(json = it)
        }

    suspend fun fetchVideoUrl(id: Int): LoadResult<String> =
        ApiClient.megogoRequest("${ApiClient.MEGOGO_URL}/stream?id=$id") { it }

    @Serializable
    data class Item(
        val id: Int,
        val title: String,
        val isSeries: Boolean = false,
        val year: String = "",
        val originalTitle: String = "",
        val country: String = "",
        val genre: String = "",
        val genres: List<Named> = emptyList(),
        val creator: String = "",
        val studio: String = "",
        val cast: List<Named> = emptyList(),
        val durationMinutes: Int = 0,
        val roles: List<Person> = emptyList(),
        val seasons: List<Season> = emptyList(),
        val episodes: List<Episode> = emptyList(),
        val ageRating: String = "",
        val rating: String = "",
        val json: String = ""
    )

    @Serializable
    data class Named(val id: Int = 0, val name: String = "")

    @Serializable
    data class Person(val id: Int, val name: String, val photo: String = "", val type: String = "")

    @Serializable
    data class Season(val id: Int, val title: String = "", val episodes: List<SeasonEpisode> = emptyList())

    @Serializable
    data class SeasonEpisode(val id: Int, val title: String = "", val number: String = "")

    @Serializable
    data class Episode(
        val id: Int,
        val title: String = "",
        val image: String = "",
        val description: String = "",
        val year: String = "",
        val rating: Float = 0f,
        val age: String = "",
        val country: String = "",
        val genres: List<String> = emptyList(),
        val tags: List<String> = emptyList()
    )
}
