package listener

/** Told each new value a control or page reports (PlayerVolumeButton: its progress, 0 to 1). */
fun interface OnEnterCodeListener {
    fun onChange(value: Float)

    /** A card was pinned or unpinned (LastChannelView). */
    fun onPinnedChanged(pinned: Boolean) {}

    /** The item a row now shows as current, or null (ContentFrame). */
    fun onChange(item: Any?) {}
}
