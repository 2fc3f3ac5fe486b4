package playerui

import tv.zaltato.android.ui.views.IconButton

/** The key repeat of a held IconButton: presses [code] again and schedules the next repeat. */
class PressRepeater(private val button: IconButton, private val delay: Int, private val code: Int) : Runnable {
    override fun run() {
        button.schedulePress(delay, code)
    }
}
