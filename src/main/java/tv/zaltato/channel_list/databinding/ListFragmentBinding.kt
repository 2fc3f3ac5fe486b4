/*
 * Binds the list fragment's drawer button, description text and Row of items. The root stays a
 * plain View, so bind needs no particular root class.
 */
package tv.zaltato.channel_list.databinding

import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R
import tv.zaltato.module.row.v2.Row

/** Binding of layout/list_fragment. */
class ListFragmentBinding(
    private val rootView: View,
    @JvmField val drawerButton: View,
    @JvmField val description: TextView,
    @JvmField val recycler: Row,
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        /**
         * Callable from Java as a static ListFragmentBinding.bind(view).
         */
        @JvmStatic
        fun bind(view: View) = ListFragmentBinding(
            view, view.findViewById(R.id.drawerButton), view.findViewById(R.id.description), view.findViewById(R.id.recycler)
        )
    }
}
