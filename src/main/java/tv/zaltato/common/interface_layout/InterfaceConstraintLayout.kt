/*
 * Wraps a ConstraintLayout so that keys, touches and focus moves are reported to an optional
 * InterfaceLayoutListener. Every dispatched key or touch first reports user interaction and, after
 * applyFade, animates the alpha back to 1. D-pad presses are consumed on key down and reported
 * only on an uncanceled release. Center and enter are tracked so that holding them gives a
 * long-press callback and releasing them clicks. The listener may answer focus requests and
 * decides moves that leave the focused view's container.
 */
package tv.zaltato.common.interface_layout

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import gesture.LayoutGestureListener
import layoutinput.InterfaceLayoutListener
import android.util.Log

class InterfaceConstraintLayout : ConstraintLayout {
    /**
     * Every touch that reaches onTouchEvent goes here, and its return value decides whether the
     * layout keeps the touch stream.
     */
    private val gestureDetector = GestureDetector(context, LayoutGestureListener(this))
    /**
     * All callbacks use null-safe calls, so with no listener the keys below are still consumed but
     * nothing is reported.
     */
    var interfaceLayoutListener: InterfaceLayoutListener? = null

    /** Calls [onUserInteraction] on each key or touch the layout gets; null stops it. */
    fun setInterfaceLayoutListener(onUserInteraction: (() -> Unit)?) {
        // Replaces whatever listener was set before; only onUserInteraction is overridden, so the
        // other callbacks keep the interface's defaults.
        interfaceLayoutListener = onUserInteraction?.let { object : InterfaceLayoutListener { override fun onUserInteraction() = it() } }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        gestureDetector.setIsLongpressEnabled(true)
    }

    override fun focusSearch(direction: Int): View? {
        Log.d("InterfaceLayout", "SEARCH $direction")
        return super.focusSearch(direction)
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // A non-null answer from the listener is final and skips the framework's request; null
        // falls through to it.
        interfaceLayoutListener?.onRequestFocus(direction, previouslyFocusedRect)?.let {
            return it
        }
        return super.requestFocus(direction, previouslyFocusedRect)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        val result = super.focusSearch(focused, direction)
        // A candidate with the same parent as the focused view keeps focus inside one container,
        // unless that parent is this layout; for example, moving right between two buttons in one
        // row returns the neighbor as found.
        if (result?.parent == focused?.parent && focused?.parent != this) return result
        // Moving out of the focused view's container is left to the listener
        val listener = interfaceLayoutListener
        // The listener's answer, even null, replaces the framework's candidate; without a listener
        // or a focused view the candidate stands.
        if (listener != null && focused != null && focused.parent is View) {
            return listener.onFocusSearch(direction, focused, focused.parent as ViewGroup)
        }
        return result
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        interfaceLayoutListener?.onUserInteraction()
        if (alpha < 1f) animate().alpha(1f)
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // A null event counts as not repeating; this also runs for key up events.
        interfaceLayoutListener?.onKeyRepeatChanged((event?.repeatCount ?: 0) > 0)
        interfaceLayoutListener?.onUserInteraction()
        if (alpha < 1f) animate().alpha(1f)
        return super.dispatchKeyEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Consuming the press stops the framework's own handling of it; the listener hears of
            // the key only on release in onKeyUp.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT -> {
                true
            }

            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Tracking from the first down lets the framework call onKeyLongPress when the key
                // is held; repeats skip it.
                if (event?.repeatCount == 0) {
                    event.startTracking()
                }
                true

            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // A null event fails this check too, so it is consumed without a click.
                if (event?.isCanceled == false) {
                    super.performClick()
                }
                true
            }

            KeyEvent.KEYCODE_DPAD_UP -> {
                if (event?.isCanceled == false) {
                    interfaceLayoutListener?.onUpReleased()
                }
                true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (event?.isCanceled == false) {
                    interfaceLayoutListener?.onDownReleased()
                }
                true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (event?.isCanceled == false) {
                    interfaceLayoutListener?.onLeftReleased()
                }
                true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (event?.isCanceled == false) {
                    interfaceLayoutListener?.onRightReleased()
                }
                true
            }

            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                interfaceLayoutListener?.onSelectLongPress()
                return true
            }

            else -> super.onKeyLongPress(keyCode, event)
        }
    }

    /** Fades the layout out; the next key or touch in it shows it again. */
    fun applyFade() {
        // The view keeps getting input at alpha 0, which is what lets the next event bring it
        // back.
        animate().alpha(0f)
    }
}
