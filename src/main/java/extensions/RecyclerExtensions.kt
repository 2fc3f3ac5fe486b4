package extensions

import androidx.recyclerview.widget.RecyclerView

/** The adapter's item count, 0 without an adapter. */
fun RecyclerView.adapterItemCount() = adapter?.itemCount ?: 0
