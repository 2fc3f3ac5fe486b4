package decoration

import androidx.recyclerview.widget.RecyclerView

/** Tells a CenteringDecoration the list whose first and last items it centres. */
class CenteringCallback(val list: RecyclerView) {
    fun listHeight() = list.height
    fun itemCount() = list.adapter?.itemCount ?: 0
}
