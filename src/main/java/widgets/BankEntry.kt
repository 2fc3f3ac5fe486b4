package widgets

/** An exchange rate of the dashboard's widget data: price in [to] and its change over 24 h, in %. */
class BankEntry(val name: String, val to: String, val price: Float, val change: Float)
