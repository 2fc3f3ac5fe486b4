package tv.zaltato.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Its state needs no release, so clearing has nothing to do.
 */
class MainViewModel(context: Context) : ViewModel() {
    val screenState = ScreenState()

    /** The screen state's changes. */
    val state: StateFlow<Int?> get() = screenState.events

    override fun onCleared() {
    }
}

/** The main screen's state: the orientation the activity last reported, null before the first. */
class ScreenState {
    private val orientation = MutableStateFlow<Int?>(null)
    val events: StateFlow<Int?> = orientation.asStateFlow()

    fun setOrientation(value: Int) {
        orientation.value = value
    }
}
