package qd

/** Told of a range a control reports: its start and end. */
fun interface ValueListener {
    fun onValueChanged(from: Int, to: Int)
}
