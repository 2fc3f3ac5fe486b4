package content

/** A Megogo video as the media screen shows it: age and IMDb as text, an info line, seasons, persons and extras. */
class MediaData(
    val id: Int,
    val title: String,
    val image: String,
    val type: String,
    val age: String,
    val imdb: String,
    val info: String,
    val roles: String,
    val ads: List<String>,
    val seasons: List<Season>,
    val persons: List<Person>,
    val extras: List<Extra>
) {
    class Season(val id: Int, val title: String, val episodes: List<Episode>) {
        class Episode(val id: Int, val title: String, val description: String, val image: String)
    }

    class Person(val id: Int, val name: String, val image: String, val role: String)

    class Extra(
        val id: Int,
        val title: String,
        val image: String,
        val type: String,
        val age: Int,
        val rating: Float,
        val country: String,
        val year: String,
        val duration: Int,
        val description: String
    )
}
