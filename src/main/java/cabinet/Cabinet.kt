package cabinet

import android.view.View
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** Where the cabinet goes next. */
sealed class NavigationAction {
    class Navigate(val destination: Int) : NavigationAction()
    object PopBackstack : NavigationAction()
    object Close : NavigationAction()
}

/** A cabinet page told when the cabinet's enter animation has ended. */
interface TransitionAware {
    fun onTransitionStart()
}

/**
 * The cabinet's state: the side panel's offset (0 hidden, 1 shown), focus moves in the panel
 * (View.FOCUS_UP or FOCUS_DOWN) and where the cabinet goes.
 */
class CabinetViewModel : ViewModel() {
    private val navigationEvents = MutableSharedFlow<NavigationAction>(extraBufferCapacity = 1)
    val navigation = navigationEvents.asSharedFlow()

    private val focusEvents = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val focus = focusEvents.asSharedFlow()

    private val offsetState = MutableStateFlow(0f)
    val offset = offsetState.asStateFlow()

    private val closeEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val close = closeEvents.asSharedFlow()

    /** Up and down show the panel and move its focus. */
    fun moveUp() = moveFocus(View.FOCUS_UP)

    fun moveDown() = moveFocus(View.FOCUS_DOWN)

    private fun moveFocus(direction: Int) {
        offsetState.value = 1f
        focusEvents.tryEmit(direction)
    }

    /** Left hides the panel; by touch, with the panel hidden, it closes the cabinet. */
    fun moveLeft(touch: Boolean) {
        if (offsetState.value > 0f) offsetState.value = 0f
        else if (touch) closeEvents.tryEmit(Unit)
    }

    /** Back on a page: the panel is hidden first, then the cabinet is left. */
    fun onCloseFromCabinetPage() {
        if (offsetState.value > 0f) offsetState.value = 0f
        else navigationEvents.tryEmit(NavigationAction.Close)
    }
}
