package layoutinput

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

/** A screen's handling of the remote keys, touches and focus moves of its InterfaceLayout / InterfaceConstraintLayout. */
interface InterfaceLayoutListener {
    /** Focus requested for the layout: true/false handles it, null leaves it to the layout. */
    fun onRequestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean? = null

    /** Focus leaving [container] of [focused] in [direction]: the view to take it, or null to keep it. */
    fun onFocusSearch(direction: Int, focused: View, container: ViewGroup): View? = null

    fun onUserInteraction() {}
    fun onKeyRepeatChanged(repeating: Boolean) {}
    fun onUpPressed(repeat: Boolean) {}
    fun onDownPressed(repeat: Boolean) {}

    /** Whether left and right act on their press (a second quick press of the same key is dropped) rather than on release. */
    fun isDoublePressEnabled(): Boolean = false
    fun onUpReleased() {}
    fun onDownReleased() {}
    fun onLeftReleased() {}
    fun onRightReleased() {}
    fun onSelectLongPress() {}
}

/** A pending left/right press of an InterfaceLayout: [onPress] acts on it, [onDone] clears it. */
class AnimationUpdateListener(val keyCode: Int, val onPress: () -> Unit, val onDone: () -> Unit)

/** Pads the layout by the system bars' insets, so its content stays clear of them. */
class LayoutInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        val bars = insets.getInsets(WindowInsets.Type.systemBars())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }
}
