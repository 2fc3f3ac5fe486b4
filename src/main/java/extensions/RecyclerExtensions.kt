package extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn

/** The adapter's item count, 0 without an adapter. */
fun RecyclerView.adapterItemCount() = adapter?.itemCount ?: 0

/** Collects the flow while [owner] lives. */
fun <T> Flow<T>.observe(owner: LifecycleOwner) = launchIn(owner.lifecycleScope)
