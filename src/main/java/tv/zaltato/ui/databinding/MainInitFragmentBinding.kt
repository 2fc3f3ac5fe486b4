/*
 * Wraps the start screen's root view and its logo image, found by id once in bind so callers reach
 * it as a field.
 */
package tv.zaltato.ui.databinding

import android.view.View
import android.widget.ImageView
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R

/** Binding of layout/main_init_fragment. */
class MainInitFragmentBinding(private val rootView: View, @JvmField val logotypeImage: ImageView) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = MainInitFragmentBinding(view, view.findViewById(R.id.logotypeImage))
    }
}
