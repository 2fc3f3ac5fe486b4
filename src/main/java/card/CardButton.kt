/*
 * A focusable, clickable frame around one centred white label that shows one half of a stored pair
 * of strings, picked by an on flag. setTexts stores the pair and shows the half that matches the
 * current flag, and setOn changes the flag and shows the matching half, so the two calls can come
 * in either order.
 */
package card

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.zaltato.android.R
import kotlin.math.roundToInt

/**
 * The button of an open [BaseCardLayout]: it shows the first of its two texts while the card is
 * not selected and the second while it is.
 */
class CardButton(context: Context) : FrameLayout(context) {

    private val text = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(0xffffffff.toInt())
        // With a density of 2 this is 24 px at the sides and 12 px at the top and bottom.
        val pad = (resources.displayMetrics.density * 12).roundToInt()
        setPadding(pad, pad / 2, pad, pad / 2)
    }

    /**
     * The first string is the off text and the second is the on text. Both stay empty until
     * setTexts runs.
     */
    private var texts = "" to ""
    private var on = false

    var allCaps = true
        set(value) {
            field = value
            text.isAllCaps = value
        }

    /**
     * This is the laid-out width, so it reads 0 before the first layout.
     */
    val btnWidth: Int get() = width

    init {
        isFocusable = true
        isClickable = true
        // A StateListDrawable uses the first state set that matches, so a view that is both
        // focused and pressed shows the focus colour. The empty set is the fallback and must stay
        // last.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(ContextCompat.getColor(context, R.color.hover)))
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(ContextCompat.getColor(context, R.color.hover_light)))
            addState(intArrayOf(), ColorDrawable(ContextCompat.getColor(context, R.color.cyan_800)))
        }
        // A property setter does not run for its initial value, so the label gets it here.
        text.isAllCaps = allCaps
        addView(text, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTexts(off: String, on: String) {
        texts = off to on
        // The parameter shadows the field, so the flag is read through this.
        text.text = if (this.on) on else off
    }

    fun setLabels(off: String, on: String) = setTexts(off, on)

    /** Shows the text of [on]; [animate] fades the new text in. */
    fun setOn(on: Boolean, animate: Boolean) {
        this.on = on
        text.text = if (on) texts.second else texts.first
        if (animate) {
            // The alpha is reset to 0 first so that the fade always starts from invisible.
            text.alpha = 0f
            text.animate().alpha(1f).setDuration(150L).start()
        }
    }
}
