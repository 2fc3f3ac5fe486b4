/*
 * Wraps only the sign-in progress layout's root view. bind looks nothing up, so it accepts any
 * view.
 */
package tv.zaltato.zaltato_me.databinding

import android.view.View
import androidx.viewbinding.ViewBinding

/** Binding of layout/process_auth. */
class ProcessAuthBinding(private val rootView: View) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = ProcessAuthBinding(view)
    }
}
