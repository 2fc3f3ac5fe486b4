package inputs

import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import tv.zaltato.dashboard.data.files.IpAddressTextView

/** Lets into an IP address field only edits that leave the start of an address ([IpAddressTextView.reg]). */
class IpAddressInputFilter(private val view: IpAddressTextView) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        return if (result.isEmpty() || view.reg.matches(result)) null else ""
    }
}

/** Tells an IP address field's listeners each change, and [IpAddressTextView.onEntered] a complete address (four numbers up to 255). */
class IpAddressTextWatcher(private val view: IpAddressTextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: return
        view.onTextChanged?.onTextChanged(text)
        val parts = text.split('.')
        if (parts.size == 4 && parts.all { it.isNotEmpty() && it.toInt() <= 255 }) {
            view.onEntered?.onValue(text)
        }
    }
}
