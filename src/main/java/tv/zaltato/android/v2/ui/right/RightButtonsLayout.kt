package tv.zaltato.android.v2.ui.right

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout

import tv.zaltato.android.v2.ui.common.FocusableView

/**
 * The row of buttons at the top of the right panel (R.id.buttonsLayout). Its buttons are the
 * visible FocusableView children, in layout order; LEFT and RIGHT move the focus between them and
 * ENTER or CENTER clicks the focused one. RightPanel moves the focus between this row and the
 * driver below it.
 */
class RightButtonsLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var mFocused = false
        private set

    private var mFocusedIndex = -1
        set(value) {
            if (field != value) {
                (getChildAt(field) as? FocusableView)?.setFocus(false)
                field = value
                (getChildAt(field) as? FocusableView)?.setFocus(true)
            }
        }

    private var onHandleKey = false

    private fun isButton(index: Int): Boolean {
        val child = getChildAt(index)
        return child is FocusableView && child.visibility == View.VISIBLE
    }

    private fun nextButton(from: Int, step: Int): Int {
        var i = from + step
        while (i in 0 until childCount) {
            if (isButton(i)) return i
            i += step
        }
        return -1
    }

    /**
     * Gaining focus takes the rightmost button for View.FOCUS_RIGHT and the leftmost one
     * otherwise. Without any button the row still holds the focus, so DOWN leads on to the driver.
     */
    @JvmOverloads
    fun setFocus(focus: Boolean, direction: Int = View.FOCUS_LEFT) {
        if (focus) {
            mFocused = true
            mFocusedIndex = if (direction == View.FOCUS_RIGHT) nextButton(childCount, -1) else nextButton(-1, 1)
        } else {
            mFocused = false
            mFocusedIndex = -1
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!mFocused) return false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val next = nextButton(mFocusedIndex, if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1)
                // Whether the press is consumed is decided on its first event; at either end it
                // is left to the panel.
                if (event.repeatCount == 0)
                    onHandleKey = next >= 0
                if (next >= 0)
                    mFocusedIndex = next
                return onHandleKey
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (event.repeatCount == 0 && mFocusedIndex >= 0)
                    getChildAt(mFocusedIndex)?.callOnClick()
                return true
            }
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (!mFocused) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> onHandleKey
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> true
            else -> false
        }
    }
}
