package devices

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout

/**
 * The device's name in an edit field laid over its button ([bind]); Enter or leaving the field closes
 * it and hands the text to [setOnClose] when it is not empty.
 */
class NameView(context: Context) : FrameLayout(context) {
    private val edit = EditText(context).apply {
        isSingleLine = true
        imeOptions = EditorInfo.IME_ACTION_DONE
    }
    private var onClose: ((String) -> Unit)? = null
    private var closing = false

    init {
        addView(edit, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        edit.setOnEditorActionListener { _, action, event ->
            if (action == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) close()
            true
        }
        edit.setOnFocusChangeListener { _, focused -> if (!focused) close() }
    }

    /** Lays the field over [anchor], in its parent's coordinates. */
    fun bind(anchor: View) {
        layoutParams = LayoutParams(anchor.width, LayoutParams.WRAP_CONTENT)
        val location = IntArray(2).also { anchor.getLocationInWindow(it) }
        post {
            val own = IntArray(2).also { (parent as? View)?.getLocationInWindow(it) }
            x = (location[0] - own[0]).toFloat()
            y = (location[1] - own[1]).toFloat()
            edit.requestFocus()
        }
    }

    fun setText(text: String) {
        edit.setText(text)
        edit.setSelection(text.length)
    }

    fun setOnClose(listener: (String) -> Unit) {
        onClose = listener
    }

    private fun close() {
        if (closing) return
        val parent = parent as? android.view.ViewGroup ?: return
        closing = true
        try {
            parent.removeView(this)
            edit.text.toString().trim().takeIf { it.isNotEmpty() }?.let { onClose?.invoke(it) }
        } finally {
            closing = false
        }
    }
}
