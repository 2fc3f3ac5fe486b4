package editor

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout

/**
 * Renames a list in place: an edit field over the anchor, on a layer over the screen. Done on the
 * keyboard, Enter, Back or a tap beside the field closes it and hands the text to onClose.
 */
class EditListDialog(context: Context) : FrameLayout(context) {
    val edit = EditText(context)
    var anchor: View? = null
    var onClose: ((String) -> Unit)? = null

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        edit.isSingleLine = true
        edit.imeOptions = EditorInfo.IME_ACTION_DONE
        edit.setOnEditorActionListener { _, _, _ ->
            close()
            true
        }
        edit.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK)) {
                close()
                true
            } else false
        }
        addView(edit)
    }

    fun setText(text: String) {
        edit.setText(text)
        edit.setSelection(text.length)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        edit.requestFocus()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) close()
        return true
    }

    private fun close() {
        val parent = parent as? ViewGroup ?: return
        parent.removeView(this)
        anchor?.requestFocus()
        onClose?.invoke(edit.text.toString())
    }
}
