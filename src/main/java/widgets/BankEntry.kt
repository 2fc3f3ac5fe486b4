package widgets

/** An exchange rate of the dashboard's widget data: [value] in [to] and its change over 24 h, in %. */
class BankEntry(val name: String, val to: String, val value: Float, val change: Float) {
    val currency get() = to
    val rate get() = change
}
