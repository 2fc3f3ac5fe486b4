/*
 * Shows a login and password form whose login button is enabled only while both fields hold text.
 * The back and login buttons, both text fields and the password field's editor action each get a
 * listener built with this fragment and an index, and updateLoginButtonState recomputes the button
 * from the current texts.
 */
package tv.zaltato.zaltato_me.ui.password

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import by.kirich1409.viewbindingdelegate.viewBinding
import tv.zaltato.android.R
import tv.zaltato.zaltato_me.databinding.AuthPasswordFragmentBinding
import login.LoginClickListener
import login.LoginEditorActionListener
import login.LoginTextWatcher

class LoginPasswordFragment : Fragment(R.layout.auth_password_fragment) {

    val binding by viewBinding(AuthPasswordFragmentBinding::bind)

    companion object {
        // The login button is enabled only while both fields are filled in
        @JvmStatic
        fun updateLoginButtonState(fragment: LoginPasswordFragment) {
            // The binding can only be read while the view exists, so a call before the view is
            // created or after it is destroyed changes nothing.
            if (fragment.view != null) {
                fragment.binding.buttonLogin.isEnabled =
                    fragment.binding.editLogin.text.isNotEmpty() && fragment.binding.editPassword.text.isNotEmpty()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.buttonBack.setOnClickListener(LoginClickListener(this, 0))
        binding.buttonLogin.isEnabled = false
        binding.buttonLogin.setOnClickListener(LoginClickListener(this, 1))
        binding.editLogin.addTextChangedListener(LoginTextWatcher(this, 0))
        binding.editPassword.addTextChangedListener(LoginTextWatcher(this, 1))
        binding.editPassword.setOnEditorActionListener(LoginEditorActionListener(this, 0))
    }
}
