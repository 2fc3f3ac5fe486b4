package videoframe

import player.SignalInfo

/** The size of the video surface; null in VideoState: the frame's own size. */
data class FrameSize(val width: Int, val height: Int)

/** How the video fills the frame: to the screen, to its width, or to its height. */
enum class ScaleType { SCREEN, WIDTH, HEIGHT }

/** What a VideoFrame shows of the player: the surface's size, the scale, the progress, the video and its size, a subtitle. */
data class VideoState(
    val frameSize: FrameSize? = null,
    val scaleType: ScaleType = ScaleType.SCREEN,
    val showProgress: Boolean = false,
    val showVideo: Boolean = true,
    val videoSize: SignalInfo = SignalInfo(0, 0),
    val subtitle: String? = null,
)
