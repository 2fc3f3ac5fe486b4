/*
 * Shows a currency amount in the accent color under a fixed caption string, starting at 0. format
 * uses integer division by 100, so a value of 12345 displays as 123.
 */
package tv.zaltato.cabinet.services

import android.content.Context
import android.util.AttributeSet
import servicespage.ValueView
import tv.zaltato.android.R
import util.colorFromAttr

class ServicesValueAmount(
    context: Context,
    attrs: AttributeSet,
) : ValueView(context, attrs) {
    init {
        setText(resources.getString(R.string.services_form_text_uah))
        setCurrentValue(0)
        setTextColor(context.colorFromAttr(androidx.appcompat.R.attr.colorAccent))
    }
    
    override fun format(value: Int): String = "${value / 100}"
    
    override val changMask: String
        get() = "000"
}
