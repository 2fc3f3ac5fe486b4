/*
 * Holds the sign-in choice screen's views: the Google, site and phone buttons, the accounts block
 * with its list, and the IP block, all found by id once in bind.
 */
package tv.zaltato.zaltato_me.databinding

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R

/** Binding of layout/auth_select_fragment. */
class AuthSelectFragmentBinding(
    private val rootView: View,
    @JvmField val google: Button,
    @JvmField val accountsLayout: View,
    @JvmField val accountsList: RecyclerView,
    @JvmField val ipLayout: View,
    @JvmField val siteLogin: Button,
    @JvmField val phoneLogin: Button,
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        /**
         * Arguments follow the constructor's order. A layout lacking any of these ids makes bind
         * throw rather than leave a field null.
         */
        @JvmStatic
        fun bind(view: View) = AuthSelectFragmentBinding(
            view,
            view.findViewById(R.id.google),
            view.findViewById(R.id.accountsLayout),
            view.findViewById(R.id.accountsList),
            view.findViewById(R.id.ipLayout),
            view.findViewById(R.id.siteLogin),
            view.findViewById(R.id.phoneLogin),
        )
    }
}
