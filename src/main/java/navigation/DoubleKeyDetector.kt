package navigation

import android.view.KeyEvent
import android.view.ViewConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Tells a single press of one of [keyCodes] from a quick second one, for the view that drives it
 * (MainLayout's onKeyDown): the view keeps [lastKeyCode] and [lastTime], runs the delayed single
 * press in [scope] and calls [listener].
 */
class DoubleKeyDetector(val keyCodes: IntArray, val listener: Listener) {
    interface Listener {
        /** A single press, once [timeout] passed without a second. */
        fun onNavigationKey(e: KeyEvent)

        /** A second press within [timeout]. */
        fun onRemoteKey(event: KeyEvent)
    }

    /** The time a second press may follow in, ms: the system's double-tap time. */
    val timeout = ViewConfiguration.getDoubleTapTimeout()

    val scope = CoroutineScope(Dispatchers.Main)

    var lastKeyCode = 0
    var lastTime = 0L
}
