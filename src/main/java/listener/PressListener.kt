package listener

/** Told of an IconButton's press and each key repeat with the key code, and of the release with -1. */
fun interface PressListener {
    fun onPressed(code: Int)
}
