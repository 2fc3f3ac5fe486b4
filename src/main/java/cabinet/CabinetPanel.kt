package cabinet

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * The cabinet's side panel: a column of page buttons. [moveFocus] moves the focus between them
 * (upside down when [isReversed]); the listener is told of each layout, [onAreFocusableUpdate] of
 * each change of which children can take focus.
 */
class CabinetPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    var isReversed = false
    var onAreFocusableUpdate: (() -> Unit)? = null
    private var listener: (() -> Unit)? = null

    init {
        orientation = VERTICAL
    }

    fun setListener(listener: () -> Unit) {
        this.listener = listener
    }

    fun moveFocus(direction: Int) {
        val step = if (direction == View.FOCUS_UP != isReversed) -1 else 1
        val buttons = (0 until childCount).map { getChildAt(it) }.filter { it.isFocusable && it.isShown }
        val next = buttons.getOrNull(buttons.indexOfFirst { it.hasFocus() } + step) ?: buttons.firstOrNull()
        next?.requestFocus()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        listener?.invoke()
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        onAreFocusableUpdate?.invoke()
    }
}
