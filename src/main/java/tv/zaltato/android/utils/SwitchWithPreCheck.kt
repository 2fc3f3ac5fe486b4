/*
 * A switch whose on/off change is decided elsewhere. setChecked does not change the state; it
 * passes the requested value to onPreCheckListener and dims and locks the switch. The caller then
 * applies its answer with setCheck and unlocks with setEnabled(true). On attach, touches go to the
 * TouchBlocker listener.
 */
package tv.zaltato.android.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import forms.TouchBlocker

class SwitchWithPreCheck @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : SwitchCompat(context, attrs) {
    var onPreCheckListener: ((Boolean) -> Unit)? = null
    private var enabled = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setOnTouchListener(TouchBlocker.instance)
    }

    fun setCheck(checked: Boolean) {
        super.setChecked(checked)
    }

    override fun setChecked(checked: Boolean) {
        // With no listener set, or while locked, the request is dropped.
        if (enabled && onPreCheckListener != null) {
            setEnabled(false)
            onPreCheckListener?.invoke(checked)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // super is not called, so this only dims the switch and sets the lock that setChecked
        // reads.
        setAlpha(if (enabled) 1f else 0.3f)
        this.enabled = enabled
    }
}
