/*
 * Declares callbacks for UI working state, open and compact mode, focus, panel changes, animation
 * fractions and key events. Every method has a default body, so an implementer overrides only what
 * it needs; onAcceptMinimal and the three key handlers return false unless overridden.
 */
package tv.zaltato.android.v2

import android.view.KeyEvent
import android.view.View

/**
 * Observer for UiDriver
 * Interface with various events
 */
interface UiDriverObserver {
    fun onWorking(state: Boolean) {}
    fun onUiOpen(value: Boolean) {}
    fun onUiChangeMode(compact: Boolean) {}
    fun onUiChangeFocus(oldView: View?, newView: View?) {}
    fun onUiPanelChange(value: UiDriver.Panels) {}
    fun onUiChangePanelsFraction(animatedFraction: Float) {}
    fun onUiOpenFraction(oldValue: Float, newValue: Float) {}
    fun onUiMinimalFraction(old: Float, value: Float) {}

    fun onAcceptMinimal(): Boolean = false

    fun onUiKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    fun onUiKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    fun onUiKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }
}
