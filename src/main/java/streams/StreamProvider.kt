package streams

import kotlinx.coroutines.flow.SharedFlow

/**
 * What the media player's stream settings show and set: the stream's video, audio and subtitle
 * tracks, their labels, and the audio down-mix. Each select takes a TrackItem of its list (or its data).
 */
interface StreamProvider {
    val audioDownMixFlow: SharedFlow<Boolean>
    val videoTracksFlow: SharedFlow<List<TrackItem>>
    val subtitleTracksFlow: SharedFlow<List<TrackItem>>
    val audioTracksFlow: SharedFlow<List<TrackItem>>
    val videoLabel: String?
    val audioLabel: String?

    fun selectVideoTrack(itemData: Any)
    fun selectAudioTrack(itemData: Any)
    fun selectSubtitle(itemData: Any?)
    fun getSubtitleLabel(): String?
    fun setAudioDownMix(value: Boolean)
}
