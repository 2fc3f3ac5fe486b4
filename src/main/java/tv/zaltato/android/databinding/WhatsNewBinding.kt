/*
 * Typed access to the what's-new layout and its text view. inflate builds the layout and passes
 * the result to bind, while bind wraps a view that already exists.
 */
package tv.zaltato.android.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R

/** Binding of layout/whats_new. */
class WhatsNewBinding(private val rootView: View, @JvmField val text: TextView) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = WhatsNewBinding(view, view.findViewById(R.id.text))

        /**
         * When attachToParent is true, LayoutInflater returns the parent, so the parent becomes
         * the binding's root.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.whats_new, parent, attachToParent))
    }
}
