package playback

import javax.inject.Inject

/** What a VideoFrame needs injected beside the player; the frame asks nothing of it. */
class PlayerDependency @Inject constructor()
