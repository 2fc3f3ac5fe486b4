package guide

/** Told by the EPG row (`EpgRecycler`) when its shown, focused or fraction state changes. */
interface EpgStateListener {
    fun onShowChanged(show: Boolean)
    fun onFocusedChanged(focused: Boolean)
    fun onFractionChanged(fraction: Float)
}
