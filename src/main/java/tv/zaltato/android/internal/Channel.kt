/*
 * Holds one channel's playlist fields together with mutable viewing state such as streams, aspect
 * ratio and speed; changing fav pushes the new value to Playlist and Auth.
 */
package tv.zaltato.android.internal

import androidx.annotation.Keep
import appcore.AspectRatio
import appcore.FavoriteTarget

@Keep
@Suppress("ArrayInDataClass")
data class Channel(
	val id: Int, val hd: Boolean, val order: Int, val ratio: Float, val format: Int, val shift: Int,
	val archive: Boolean, val pin: Boolean, val url: String, val name: String,
	private val fav_: Boolean, val hasVOD: Boolean, val rewind: Boolean
) {
	var closed = false
	var streams: Streams? = null
	var nowProgramFiltered = false
	var fav = fav_
		set(value) {
			// Skipping an unchanged value keeps Playlist and Auth from receiving a repeated
			// favorite update for the same channel.
			if (field == value)
				return

			field = value
			Playlist.setFavorite(id, value, FavoriteTarget.FavoriteType.CHANNEL)
			Auth.sendEvent(id, value, FavoriteTarget.FavoriteType.CHANNEL)
		}
	var aspectRatio = AspectRatio.DEFAULT
	var userSpeed = 0F

	val logoUrl get() = "https://static.tvservice.example/tv/logo/$id.svg"
	/**
	 * True only once streams is assigned and carries a source stream; null streams gives false.
	 */
	val isMaxSource get() = streams?.source != null

	@Suppress("ArrayInDataClass")
	data class Streams(val hls: Array<HlsStream>, val source: SourceStream?)

	data class HlsStream(val w: Int, val h: Int, val fps: Int)
	@Suppress("ArrayInDataClass")
	data class SourceStream(val name: String, val languages: Array<StreamLang>)
	data class StreamLang(val code: String, val name: String)
}
