/*
 * Binds the add-custom-list form: a text field, a useForLauncher toggle, and save and cancel
 * views. The root is kept as a plain View with no cast, so bind accepts any root that holds these
 * ids.
 */
package tv.zaltato.channel_list.databinding

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R

/** Binding of layout/add_custom_list. */
class AddCustomListBinding(
    private val rootView: View,
    @JvmField val textEdit: EditText,
    @JvmField val useForLauncher: CompoundButton,
    @JvmField val save: View,
    @JvmField val cancel: View,
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = AddCustomListBinding(
            view, view.findViewById(R.id.textEdit), view.findViewById(R.id.useForLauncher),
            view.findViewById(R.id.save), view.findViewById(R.id.cancel)
        )
    }
}
