/*
 * An EditText for typing an IP address: init installs an IpAddressInputFilter and an
 * IpAddressTextWatcher, each given this view, and callers can set the two listener fields.
 */
package tv.zaltato.dashboard.data.files

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import callbacks.TextChangedListener
import callbacks.ValueListener
import inputs.IpAddressInputFilter
import inputs.IpAddressTextWatcher

class IpAddressTextView(
    context: Context,
    attrs: AttributeSet?
) : AppCompatEditText(context, attrs) {
    /**
     * Accepts a dotted prefix of one to four groups of one to three digits, where a trailing dot
     * may come without digits, so "192.168." fits; only the start is anchored.
     */
    val reg = "^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?".toRegex()

    init {
        filters = arrayOf(IpAddressInputFilter(this))
        addTextChangedListener(IpAddressTextWatcher(this))
    }

    var onEntered: ValueListener? = null
    var onTextChanged: TextChangedListener? = null
}
