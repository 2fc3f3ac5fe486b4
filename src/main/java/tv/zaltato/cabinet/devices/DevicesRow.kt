/*
 * A Row that exposes its focus as a fraction between 0 and 1, animated over 150 ms whenever the
 * row gains or loses focus.
 */
package tv.zaltato.cabinet.devices

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import tv.zaltato.module.row.v2.Row

class DevicesRow(context: Context, attrs: AttributeSet?) :
    Row(context, attrs) {

    /**
     * Starts at 0, the value for an unfocused row.
     */
    private val focusValue = MutableStateFlow(0F)
    val fractionFocus: SharedFlow<Float> = focusValue.asSharedFlow()

    private val focusAnimator = ValueAnimator().apply {
        addUpdateListener { animation -> focusValue.value = animation.animatedValue as Float }
        duration = 150L
    }

    var hasFocus : Boolean =false
    private fun setFocus(value: Boolean) {
        if (this.hasFocus != value) {
            this.hasFocus = value
            // A running animation is cancelled first so the new one starts from the current
            // fraction, not from a stale end value.
            this.focusAnimator.cancel()
            val endValue = if (value) 1F else 0F
            // No animation starts if the fraction is already at the end value.
            if (focusValue.value != endValue) {
                this.focusAnimator.setFloatValues(focusValue.value, endValue)
                this.focusAnimator.start()
            }
        }
    }
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        this.setFocus(gainFocus)
    }
}
