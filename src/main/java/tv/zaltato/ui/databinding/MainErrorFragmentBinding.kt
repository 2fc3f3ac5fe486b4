/*
 * Holds the error screen's text and its three buttons, each found by id once in bind, so callers
 * read fields instead of searching the tree.
 */
package tv.zaltato.ui.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R

/** Binding of layout/main_error_fragment. */
class MainErrorFragmentBinding(
    private val rootView: View,
    @JvmField val errorText: TextView,
    @JvmField val refreshButton: Button,
    @JvmField val quitButton: Button,
    @JvmField val exitToAuthButton: Button,
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        /**
         * Each parameter is non-null, so a layout missing any of these ids makes bind throw.
         */
        @JvmStatic
        fun bind(view: View) = MainErrorFragmentBinding(
            view, view.findViewById(R.id.errorText), view.findViewById(R.id.refreshButton),
            view.findViewById(R.id.quitButton), view.findViewById(R.id.exitToAuthButton)
        )
    }
}
