package player

/** A video track of the stream playing: its format's id and label, and whether ExoPlayer plays it. */
data class VideoTrack(val id: String?, val label: String?, val isSelected: Boolean)

/** An audio track of the stream playing: its format's id, label and language, and whether ExoPlayer plays it. */
data class AudioTrack(val id: String?, val label: String?, val language: String?, val isSelected: Boolean)

/** A subtitle track of the stream playing, as an audio track is given. */
data class SubtitleTrack(val id: String?, val label: String?, val language: String?, val isSelected: Boolean)
