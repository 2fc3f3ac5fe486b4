package listeners

/** Told when a catalogue row's meta-area or focus-row fraction changes. */
interface FractionListener {
    fun onShowMetaFraction(fraction: Float)
    fun onFocusRowFraction(fraction: Float)
}
