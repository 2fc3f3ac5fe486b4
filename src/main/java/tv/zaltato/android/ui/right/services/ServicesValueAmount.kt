/*
 * Shows an amount in the accent colour, with a resource string as its caption, starting at 0.
 */
package tv.zaltato.android.ui.right.services

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import tv.zaltato.android.R
import servicespage.ValueView as ValueTextView

class ServicesValueAmount(context: Context, attrs: AttributeSet) : ValueTextView(context, attrs) {
    init {
        setText(resources.getString(R.string.services_form_text_uah))
        setCurrentValue(0)

        context.theme.apply {
            TypedValue().also {
                resolveAttribute(R.attr.colorAccent, it, true)
                setTextColor(it.data)
            }
        }
    }

    /**
     * Drops the last two digits, so 12345 is shown as "123".
     */
    override fun format(v: Int) = "${v/100}"
    override val changMask: String
        get() = "000"
}
