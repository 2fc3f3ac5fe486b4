/*
 * Turns a FrameLayout into an input surface that reports keys, touches and focus moves to an
 * optional InterfaceLayoutListener, much like InterfaceConstraintLayout but without fading. Up and
 * down are reported on each key down with a repeat flag, and again on an uncanceled release. When
 * the listener enables double press, left and right act on key down through setDoublePress, which
 * cancels the pending job and launches a new one in the view tree's lifecycle scope. Otherwise,
 * left and right are reported on release.
 */
package tv.zaltato.common.interface_layout

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import gesture.LayoutGestureListener
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job as LaunchedJob
import kotlinx.coroutines.launch
import layoutinput.AnimationUpdateListener
import layoutinput.InterfaceLayoutListener
import layoutinput.LayoutInsetsListener

class InterfaceLayout : FrameLayout {
    /**
     * Holds the latest press until setDoublePress(null) clears it; while it is set, a new press
     * with the same key code counts as a second press.
     */
    private var lastDoublePress: AnimationUpdateListener? = null
    /**
     * Time of the last key down of any key; starting at 0 means the first press is never a repeat
     * by timing.
     */
    private var lastKeyTime = 0L
    private var doublePressJob: LaunchedJob? = null

    private val gestureDetector = GestureDetector(context, LayoutGestureListener(this))
    var interfaceLayoutListener: InterfaceLayoutListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        gestureDetector.setIsLongpressEnabled(true)
        // Because a listener is set, the framework calls it instead of onApplyWindowInsets, which
        // then runs only if the listener calls it.
        setOnApplyWindowInsetsListener(LayoutInsetsListener())
    }


    private fun setDoublePress(value: AnimationUpdateListener?) {
        doublePressJob?.cancel(null)
        if (value != null) {
            // A second press of the same key while the previous one is still pending
            val isSameKey =
                lastDoublePress?.let { key -> value.keyCode == key.keyCode } ?: false
            // This is assigned after isSameKey is read and before launching, so isSameKey compares
            // against the previous press and not this one.
            lastDoublePress = value
            // With no lifecycle owner found, nothing launches, neither callback runs, and
            // lastDoublePress keeps this press until a later call replaces it.
            doublePressJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                if (!isSameKey) {
                    // Example: LEFT, then LEFT again while lastDoublePress still holds the first:
                    // the first job is canceled and the second runs only onDone.
                    value.onPress()
                }
                value.onDone()
            }
        } else {
            // Clearing ends the window in which a same-key press counts as a second press.
            lastDoublePress = null
        }
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // A non-null answer from the listener is final; null falls through to the framework.
        interfaceLayoutListener?.onRequestFocus(direction, previouslyFocusedRect)?.let {
            return it
        }
        return super.requestFocus(direction, previouslyFocusedRect)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        try {
            val result = super.focusSearch(focused, direction)
            // This is the same rule as in InterfaceConstraintLayout: a candidate sharing the
            // focused view's parent is kept unless that parent is this layout.
            if (result?.parent == focused?.parent && focused?.parent != this) {
                return result
            }
            // Moving out of the focused view's container is left to the listener
            val listener = interfaceLayoutListener
            return if (listener != null && focused != null && focused.parent is View) {
                listener.onFocusSearch(direction, focused, focused.parent as ViewGroup)
            } else {
                result
            }
        } catch (e: Exception) {
            return null
        }
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Reported before children get the event, so input anywhere in the layout counts.
        interfaceLayoutListener?.onUserInteraction()
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        interfaceLayoutListener?.onUserInteraction()
        return super.dispatchKeyEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        val applied = super.onApplyWindowInsets(insets)
        return applied
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Presses that follow each other faster than the key repeat timeout count as repeats
        val isRepeat =
            ((event?.repeatCount ?: 0) > 0) || System.currentTimeMillis() - lastKeyTime < ViewConfiguration.getKeyRepeatTimeout()
        // Stamped on every key down, including keys passed to super. For a timeout of 500 ms, UP
        // at 1000 ms then DOWN at 1300 ms makes DOWN a repeat.
        lastKeyTime = System.currentTimeMillis()

        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                interfaceLayoutListener?.onUpPressed(isRepeat)
                true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                interfaceLayoutListener?.onDownPressed(isRepeat)
                true
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Holding LEFT sends repeated downs with the same key code, so each can reach
                // setDoublePress as a same-key press.
                if (interfaceLayoutListener?.isDoublePressEnabled() == true) {
                    setDoublePress(
                        AnimationUpdateListener(
                            keyCode,
                            { interfaceLayoutListener?.onLeftReleased() },
                            { setDoublePress(null) }
                        )
                    )
                }
                true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (interfaceLayoutListener?.isDoublePressEnabled() == true) {
                    setDoublePress(
                        AnimationUpdateListener(
                            keyCode,
                            { interfaceLayoutListener?.onRightReleased() },
                            { setDoublePress(null) }
                        )
                    )
                }
                true
            }

            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Tracking from the first down lets the framework call onKeyLongPress when center
                // or enter is held.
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
                // Comparing with false means that no listener, which gives null, also skips the
                // call; with double press on, the down event already acted.
                if (interfaceLayoutListener?.isDoublePressEnabled() == false) {
                    interfaceLayoutListener?.onLeftReleased()
                }
                true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (interfaceLayoutListener?.isDoublePressEnabled() == false) {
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
                true
            }

            else -> super.onKeyLongPress(keyCode, event)
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
