package appcore

/**
 * A channel's picture shape as the user set it (PlayerView lays them out in this order): the
 * video's own shape inside the screen, the screen filled (cropped), or stretched to fit it.
 */
enum class AspectRatio {
    VIDEO, FULL, FIT;

    companion object {
        /** The stream's own shape. */
        val DEFAULT = VIDEO
    }
}
