package tv.zaltato.ui.databinding

import android.view.View
import androidx.viewbinding.ViewBinding

/** Binding of layout/main_layout (its views are reached through the nav host in R.id.container). */
class MainLayoutBinding(private val rootView: View) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = MainLayoutBinding(view)
    }
}
