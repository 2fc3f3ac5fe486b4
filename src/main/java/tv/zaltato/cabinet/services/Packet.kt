package tv.zaltato.cabinet.services

import android.util.SparseIntArray

/** The account's packet in this period: [days] of it, and its price for each period length (days). */
class Packet(val days: Int, val prices: SparseIntArray) {
    /** The period lengths on sale, ascending. */
    val durations get() = IntArray(prices.size()) { prices.keyAt(it) }.sortedArray()
}
