package extensions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** Collects the flow while [model] lives, each value to [action]. */
fun <T> Flow<T>.launchIn(model: ViewModel, action: suspend (T) -> Unit = {}) = onEach(action).launchIn(model.viewModelScope)
