package qd

/** Told the range a two-knob slider was set to. */
fun interface ValueListener {
    fun onValueChanged(from: Int, to: Int)
}
