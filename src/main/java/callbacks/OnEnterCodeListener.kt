package callbacks

/** Told the result a page or a code field gives back. */
fun interface OnEnterCodeListener {
    fun onChange(value: String)
}
