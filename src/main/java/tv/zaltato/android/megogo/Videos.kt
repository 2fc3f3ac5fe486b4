/*
 * Describes a serializable video listing, a total count plus videos, each holding image variants
 * and metadata, read through kotlinx.serialization.
 */
package tv.zaltato.android.megogo

@kotlinx.serialization.Serializable
@androidx.annotation.Keep
data class Videos(
	val total: Int,
	val video_list: List<Video>,
) {

	/**
	 * Fields with defaults may be absent from the input, but a missing id, title, image or
	 * delivery_rules makes decoding fail.
	 */
	@kotlinx.serialization.Serializable
	@androidx.annotation.Keep
	data class Video(
		val id: Int,
		val title: String,
		val image: Image,
		val country: String = "",
		val year: String = "",
		val duration: Int = 0,
		val age_limit: Int = 0,
		val categories: List<Int> = emptyList(),
		val genres: List<Int> = emptyList(),
		val rating_imdb: String = "",
		val delivery_rules: List<String>,
	)

	/**
	 * None of the four strings has a default, so each must be present.
	 */
	@kotlinx.serialization.Serializable
	@androidx.annotation.Keep
	data class Image(
		val big: String,
		val small: String,
		val original: String,
		val fullscreen: String,
	)
}
