/*
 * Full-screen activity that collects a login and password and returns them to its caller as
 * "login" and "password" extras with RESULT_OK. A touch on the frame view cancels it with
 * RESULT_CANCELED. The fields are prefilled from the launching intent. The lost-password button
 * checks that the login text has a rough email shape before calling sendPasswordRestoring, and it
 * keeps the button disabled until the callback re-enables it. Context and configuration are built
 * by AppSingleton with both flags false.
 */
package tv.zaltato.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallback2
import me.zaltato.android.classes.ZaltatoMeCallbackSimple
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R

class LoginPasswordDialog: AppCompatActivity(), View.OnClickListener {
    private lateinit var mBtnOk: Button
    private lateinit var mBtnLost: Button
    private lateinit var mLogin: EditText
    private lateinit var mPassword: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        // Requests fullscreen on the window before super.onCreate and setContentView run.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_login_wizard_dialog_password)
        // Returning true consumes touches on the content view itself, so an ACTION_DOWN there only
        // hides the keyboard.
        findViewById<View>(R.id.content).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                hideSoftKeyboard()
            }
            true
        }
        // Any ACTION_DOWN reaching the frame view cancels the dialog, and returning false leaves
        // the event unconsumed.
        findViewById<View>(R.id.frame).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                hideSoftKeyboard()
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            false
        }

        mLogin = findViewById(R.id.login)
        mPassword = findViewById(R.id.password)
        mBtnOk = findViewById(R.id.loginButton)
        mBtnOk.setOnClickListener(this)
        mBtnLost = findViewById(R.id.lostButton)
        mBtnLost.setOnClickListener(this)

        // Prefills only when both extras exist; if either is missing, both fields stay empty.
        if (intent != null
            && intent.hasExtra("login")
            && intent.hasExtra("password")
        ) {
            mLogin.setText(intent.getStringExtra("login"))
            mPassword.setText(intent.getStringExtra("password"))
        }
    }

    /**
     * Passes false, false to AppSingleton, unlike ZaltatoTvActivity, which passes its isScaled
     * value.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(AppSingleton.getContext(newBase, false, false))
    }

    /**
     * The incoming configuration is ignored in favour of the one AppSingleton builds.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        super.applyOverrideConfiguration(AppSingleton.getNewConfiguration(false, false))
    }

    /**
     * Does nothing when no view has focus, since the window token is taken from the focused view.
     */
    private fun hideSoftKeyboard() {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                currentFocus!!.windowToken, 0
            )
        }
    }

    /**
     * Every exit, whether cancel or OK, runs fade_out as the exit animation with no enter
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.fade_out)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.loginButton -> {
                // Both fields are checked before returning, so each empty one shows its error at
                // once; both use the same string resource.
                var hasError = false
                if (mLogin.text.isEmpty()) {
                    mLogin.error = getString(R.string.login_error_name)
                    hasError = true
                }
                if (mPassword.text.isEmpty()) {
                    mPassword.error = getString(R.string.login_error_name)
                    hasError = true
                }
                // The caller receives the texts untrimmed.
                if(!hasError) {
                    setResult(Activity.RESULT_OK, Intent()
                        .putExtra("login", mLogin.text.toString())
                        .putExtra("password", mPassword.text.toString())
                    )
                    finish()
                }
            }
            R.id.lostButton -> {
                // fail stays true unless the text passes every shape check, and any failed check
                // falls through to the single error below.
                var fail = true
                if(mLogin.text.isNotEmpty()){
                    val email = mLogin.text.toString().trim()
                    if(!email.contains(" ", true)){
                        val parts = email.split("@")
                        if(parts.size == 2
                            && parts[0].isNotEmpty()
                            && parts[1].isNotEmpty()
                            && parts[1].split(".").size > 1){
                            fail = false
                            val btnLost: Button? = findViewById(R.id.lostButton)
                            // Disabled while the request runs so it cannot be sent twice; every
                            // callback path re-enables it.
                            btnLost!!.isEnabled = false
                            ZaltatoMeSdk.getInstance(this).sendPasswordRestoring(
                                email,
                                object : ZaltatoMeCallbackSimple() {
                                    override fun onSuccess(message: String?) {
                                        runOnUiThread {
                                            // The snackbar is anchored on the login field.
                                            Snackbar.make(mLogin, R.string.login_lost_send, Snackbar.LENGTH_LONG).show()
                                            btnLost.isEnabled = true
                                        }
                                    }

                                    override fun onError(error: ZaltatoMeCallback2.ZaltatoMeCallbackError?) {
                                        // Code 1102 is shown as an error on the login field. Any
                                        // other error, including a null one, shows a snackbar; a
                                        // null error reads "Error send mail: null".
                                        if (error?.code == 1102) runOnUiThread{
                                            mLogin.error = getString(R.string.login_lost_error_1102)
                                            mLogin.requestFocus()
                                            btnLost.isEnabled = true
                                        } else runOnUiThread {
                                            Snackbar.make(mLogin, "Error send mail: " + error?.error, Snackbar.LENGTH_LONG).show()
                                            btnLost.isEnabled = true
                                        }
                                    }
                                })
                        }
                    }
                }
                // Also reached after a request has started, but fail is false then, so no error
                // shows.
                if(fail) {
                    mLogin.error = getString(R.string.login_lost_error_mail)
                    mLogin.requestFocus()
                }
            }
        }
    }
}
