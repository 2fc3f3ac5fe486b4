package login

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import tv.zaltato.android.R
import tv.zaltato.zaltato_me.ui.password.LoginPasswordFragment

/** The password sign-in screen's buttons: [button] 0 goes back, 1 signs in with the typed login and password. */
class LoginClickListener(private val fragment: LoginPasswordFragment, private val button: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (button == 0) {
            fragment.findNavController().navigateUp()
        } else {
            login(fragment)
        }
    }

    companion object {
        /** Hands the login and password to the sign-in process screen. */
        fun login(fragment: LoginPasswordFragment) = fragment.findNavController().navigate(
            R.id.process,
            bundleOf(
                "TYPE" to "PASSWORD",
                "LOGIN" to fragment.binding.editLogin.text.toString(),
                "PASSWORD" to fragment.binding.editPassword.text.toString()
            )
        )
    }
}

/** Watches the login ([field] 0) or password (1) field: the sign-in button follows both being filled in. */
class LoginTextWatcher(private val fragment: LoginPasswordFragment, field: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) = LoginPasswordFragment.updateLoginButtonState(fragment)
}

/** The password field's Done key signs in, once the button is enabled. */
class LoginEditorActionListener(private val fragment: LoginPasswordFragment, field: Int) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_DONE || !fragment.binding.buttonLogin.isEnabled) return false
        LoginClickListener.login(fragment)
        return true
    }
}
