package navigation

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import appcore.AppConfig

/**
 * Covers the K3 main screen while its controls are locked (the player bar's lock button): it takes
 * every touch and key, and a long press (touch, or OK held) unlocks by removing it.
 */
@SuppressLint("ViewConstructor")
class ControlLockView(context: Context) : View(context) {
    init {
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
        setOnLongClickListener {
            unlock()
            true
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AppConfig.values.controlLocked = true
        requestFocus()
    }

    override fun onDetachedFromWindow() {
        AppConfig.values.controlLocked = false
        super.onDetachedFromWindow()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) event.startTracking()
        return true
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        unlock()
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent) = true

    private fun unlock() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
