/*
 * Holds the what's-new text, loaded once from WhatsNewManager when the model is created and
 * exposed read-only; it stays empty until loading returns.
 */
package tv.zaltato.android.ui.whats_new

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class WhatsNewModel @Inject constructor(private val whatsNew: WhatsNewManager): ViewModel() {

    private val mutableText: MutableStateFlow<String> = MutableStateFlow("")
    val textState: StateFlow<String> = mutableText.asStateFlow()

    init {
        // viewModelScope keeps the load alive across configuration changes and cancels it when the
        // model is cleared.
        viewModelScope.launch {
            mutableText.value = whatsNew.load()
        }
    }
}
