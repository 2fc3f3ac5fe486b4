package uc

/** A channel's picture shape as the user set it; DEFAULT keeps the stream's own. */
enum class AspectRatio { DEFAULT }
