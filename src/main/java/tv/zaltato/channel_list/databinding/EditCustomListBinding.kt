/*
 * Binds the edit-custom-list form, whose textEdit is a TextView here, together with the toMyLists,
 * toAthleteList and toFavoriteList views. bind keeps the root as it is given and finds each child
 * by id.
 */
package tv.zaltato.channel_list.databinding

import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R

/** Binding of layout/edit_custom_list. */
class EditCustomListBinding(
    private val rootView: View,
    @JvmField val textEdit: TextView,
    @JvmField val toMyLists: TextView,
    @JvmField val toAthleteList: View,
    @JvmField val toFavoriteList: View,
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = EditCustomListBinding(
            view, view.findViewById(R.id.textEdit), view.findViewById(R.id.toMyLists),
            view.findViewById(R.id.toAthleteList), view.findViewById(R.id.toFavoriteList)
        )
    }
}
