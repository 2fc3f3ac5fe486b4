package codeinput

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection

/** One box of a code: its digit (or "") and whether input goes to it. */
class DigitBox(var active: Boolean) {
    var text = ""
}

/** The keyboard's input to a code view: each digit typed, and a deletion, as that key. */
class DigitInputConnection(private val view: View) : BaseInputConnection(view, false) {
    override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
        text.filter { it.isDigit() }.forEach { sendKey(KeyEvent.KEYCODE_0 + (it - '0')) }
        return true
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
        repeat(beforeLength.coerceAtLeast(1)) { sendKey(KeyEvent.KEYCODE_DEL) }
        return true
    }

    private fun sendKey(code: Int) {
        sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
}
