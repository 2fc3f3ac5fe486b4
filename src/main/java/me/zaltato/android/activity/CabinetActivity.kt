/*
 * Shows an account screen that stays invisible until that account's profile loads from
 * ZaltatoMeSdk, then fades it in. The profile callback and the window-attachment callbacks can
 * arrive in either order, so both sides check the shared mProfile and mAttached state before
 * calling showCabinet.
 */
package me.zaltato.android.activity

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeProfile
import me.zaltato.android.classes.ZaltatoMeProfileCallback

import tv.zaltato.android.R

class CabinetActivity : AppCompatActivity() {

    var accountName: String? = null
    private var mProfile: ZaltatoMeProfile? = null
    private var mAttached = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mAttached = true
        // Covers the case where the profile arrived before the window was attached.
        if (mProfile != null) showCabinet()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mAttached = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cabinet)

        val root = findViewById<View>(R.id.root)
        // The root starts transparent; if the intent has no account_name extra, nothing ever fades
        // it in.
        root.alpha = 0f

        intent?.let {
            accountName = it.getStringExtra("account_name")
            accountName?.let { name ->
                ZaltatoMeSdk.getInstance(this).getProfile(name, true, object : ZaltatoMeProfileCallback {
                    override fun onSuccess(profile: ZaltatoMeProfile?) {
                        // Skips storing and showing the profile once the activity is finishing,
                        // such as after the user has left.
                        if (!isFinishing) runOnUiThread {
                            mProfile = profile
                            // The fade-in runs only while the window is attached; otherwise the
                            // profile is stored and onAttachedToWindow runs it.
                            if (mAttached) showCabinet()
                        }
                    }

                    override fun onError(message: String?) {
                        runOnUiThread {
                            // Concatenating with "" turns a null message into the text "null".
                            Toast.makeText(applicationContext, "" + message, Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }
                })
            }
        }
    }

    fun showCabinet() {
        findViewById<View>(R.id.root).animate().alpha(1f).start()
    }
}
