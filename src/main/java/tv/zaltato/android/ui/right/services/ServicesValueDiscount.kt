/*
 * Shows a right-aligned percentage in the text colour, using a 28dp condensed light font. It is
 * hidden at 0 and starts at 0.
 */
package tv.zaltato.android.ui.right.services

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import tv.zaltato.android.R
import servicespage.ValueView as ValueTextView

class ServicesValueDiscount(context: Context, attrs: AttributeSet) : ValueTextView(context, attrs) {
    init {
        setHideWhen0(true)
        setText(resources.getString(R.string.services_form_text_discount))
        setCurrentValue(0)
        gravity = Gravity.RIGHT

        context.theme.apply {
            TypedValue().also {
                resolveAttribute(R.attr.colorText, it, true)
                setTextColor(it.data)
            }
        }
        // Narrows glyphs to 70% width and keeps the default typeface if the light one cannot be
        // created; layout is requested again because the text size has changed.
        val size = 28f * resources.displayMetrics.density
        val font = Typeface.create("sans-serif-light", Typeface.NORMAL)
        textPaint.apply {
            textSize = size
            textScaleX = 0.7f
            if (font != null) {
                typeface = font
            }
        }
        requestLayout()
    }

    /**
     * Appends a percent sign, so 15 is shown as "15%".
     */
    override fun format(v: Int) = "$v%"
    override val changMask: String
        get() = "00%"
}
