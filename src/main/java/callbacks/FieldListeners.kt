package callbacks

/** Told the value a field has settled on (IpAddressTextView: a complete address). */
fun interface ValueListener {
    fun onValue(value: String)
}

/** Told each change of a field's text. */
fun interface TextChangedListener {
    fun onTextChanged(text: String)
}
