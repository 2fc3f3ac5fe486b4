package widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * A button of a card or bar: an icon and a title, switched on or off. Its mini fraction shrinks
 * it to the icon alone (at 1).
 */
class CardActionButton(context: Context) : AppCompatTextView(context) {
    var on = false
        set(value) {
            field = value
            isActivated = value
            setBackgroundColor(if (value) 0x40FFFFFF else 0x20FFFFFF)
        }

    var drawable: Drawable? = null
        set(value) {
            field = value
            updateIcon()
        }

    /** Where the icon stands: Gravity.START or Gravity.END. */
    var iconGravity = Gravity.START
        set(value) {
            field = value
            updateIcon()
        }

    private var title: CharSequence = ""
    private var miniFraction = 0f

    /** The width the button takes now, as last measured. */
    val currentWidth: Int get() = measuredWidth

    init {
        isFocusable = true
        isClickable = true
        gravity = Gravity.CENTER
        val padding = (resources.displayMetrics.density * 8).toInt()
        compoundDrawablePadding = padding
        setPadding(padding, 0, padding, 0)
        on = false
    }

    fun setText(text: String) {
        title = text
        super.setText(if (miniFraction == 1f) "" else text)
    }

    fun setMiniFraction(value: Float) {
        miniFraction = value
        super.setText(if (value == 1f) "" else title)
    }

    private fun updateIcon() {
        if (iconGravity == Gravity.END) setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        else setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
    }
}
