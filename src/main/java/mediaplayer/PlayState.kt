package mediaplayer

/** What the media player's play button shows. */
enum class PlayState { PLAY, PAUSE }
