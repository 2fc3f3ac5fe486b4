package listener

/** Told the range a two-knob slider was set to. */
fun interface ValueListener {
    fun onValueChanged(from: Int, to: Int)

    /** A row's [item] at [view] was clicked (ContentFrame). */
    fun onValue(view: android.view.View, item: Any?) {}
}
