/*
 * Shows a discount percentage right-aligned in a light, horizontally narrowed 28dp font, starting
 * at 0 and hidden while the value is 0. format appends a percent sign, so 15 displays as "15%".
 */
package tv.zaltato.cabinet.services

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import servicespage.ValueView
import tv.zaltato.android.R
import util.colorFromAttr

class ServicesValueDiscount(context: Context, attrs: AttributeSet) : ValueView(context, attrs) {
    
    init {
        setHideWhen0(true)
        setText(resources.getString(R.string.services_form_text_discount))
        setCurrentValue(0)
        gravity = Gravity.RIGHT
        setTextColor(context.colorFromAttr(R.attr.colorText))
        
        val textSize = 28f * resources.displayMetrics.density
        val tf = Typeface.create("sans-serif-light", Typeface.NORMAL)
        textPaint.textSize = textSize
        textPaint.textScaleX = 0.7f
        if (tf != null) {
            textPaint.typeface = tf
        }
        // The text size, scale and typeface change after the base view was constructed, so its
        // measured size is requested again.
        requestLayout()
    }
    
    override fun format(value: Int): String = "$value%"
    
    override val changMask: String
        get() = "00%"
}
