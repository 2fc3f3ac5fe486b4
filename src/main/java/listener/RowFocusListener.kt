package listener

import android.view.View

/** Told the view of a row's item that took focus. */
fun interface RowFocusListener {
    fun onFocus(view: View)
}
