/*
 * Holds the password sign-in screen's login and password fields and its back and login buttons,
 * each found by id once in bind.
 */
package tv.zaltato.zaltato_me.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R

/** Binding of layout/auth_password_fragment. */
class AuthPasswordFragmentBinding(
    private val rootView: View,
    @JvmField val buttonBack: Button,
    @JvmField val buttonLogin: Button,
    @JvmField val editLogin: EditText,
    @JvmField val editPassword: EditText,
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        /**
         * A missing id fails here, at bind, because every parameter is non-null, not later when a
         * field is used.
         */
        @JvmStatic
        fun bind(view: View) = AuthPasswordFragmentBinding(
            view, view.findViewById(R.id.buttonBack), view.findViewById(R.id.buttonLogin),
            view.findViewById(R.id.editLogin), view.findViewById(R.id.editPassword)
        )
    }
}
