package models

/** A Megogo film or series as its details screen shows it. */
class MegogoDetails(
    val id: Int,
    val isSeries: Boolean,
    val year: String,
    val title: String,
    val originalTitle: String,
    val country: String,
    val genre: String,
    val genres: List<Genre>,
    val ageRating: String,
    val rating: String,
    val extra: String,
    val actors: String,
    val persons: List<Role>,
    val seasons: List<Season>,
    val episodes: List<Episode>,
    val json: String
)

/** A genre with its place in the details' list, from 1. */
class Genre(val number: Int, val id: Int, val name: String)

class Role(val id: Int, val name: String, val photo: String, val type: String)

class Season(val id: Int, val title: String, val episodes: List<SeasonEpisode>) {
    class SeasonEpisode(val id: Int, val title: String, val number: String)
}

/** An episode with its info line (year, rating, age, country, genres, tags). */
class Episode(val id: Int, val title: String, val image: String, val description: String, val info: String)
