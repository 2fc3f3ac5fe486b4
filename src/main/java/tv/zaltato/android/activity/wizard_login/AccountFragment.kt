/*
 * Runs the login wizard screen: it lists saved accounts and offers Google, Facebook, password and
 * IP-based login, and each route finishes by passing the SDK's success message to Auth.login.
 * Button taps in onClick either act at once or start another activity. Results come back through
 * onActivityResult, which chooses the handler by request code. Google and password logins are
 * handed to the SDK there, while Facebook results go through the CallbackManager stored by the
 * last Facebook tap. After the enter animation ends, checkIp asks the SDK for IP info and, if a
 * user comes back, showIpEnter reveals and enables the IP login button.
 */
package tv.zaltato.android.activity.wizard_login

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.transition.TransitionManager

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.DeviceLoginManager
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Scope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import org.json.JSONObject

import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.activity.MeWaitActivity
import me.zaltato.android.classes.ZaltatoMeCallback
import me.zaltato.android.classes.ZaltatoMeCallback2

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.activity.LoginPasswordDialog
import tv.zaltato.android.data.Auth
import tv.zaltato.android.v2.utils.TvBitmapTransform

/**
 * Login wizard screen showing saved accounts plus Google, Facebook, password and IP login. Each
 * successful path ends in Auth.login with the message returned by ZaltatoMeSdk.
 */
class AccountFragment : Fragment(), View.OnClickListener, View.OnLongClickListener {
    /**
     * Request codes for startActivityForResult. Google is checked first in onActivityResult, then
     * the Facebook SDK's own codes, then the password dialog.
     */
    companion object {
        const val LOGIN_PASSWORD_DIALOG = 1000
        const val GOOGLE_SIGN_IN = 3
    }

    /**
     * Null until the first Facebook tap, and replaced on every tap. onActivityResult sends
     * Facebook results to whichever manager was created last.
     */
    private var mFbCallbackManager: CallbackManager? = null

    /**
     * Only AccountItem views are handled. Confirming the dialog removes the account through the
     * SDK and refreshes the list. Returning true consumes the long press, so no click follows it.
     */
    override fun onLongClick(v: View?): Boolean {
        if (v is AccountItem) {
            val alertDialog = MaterialAlertDialogBuilder(v.context, R.style.Dialog)
            alertDialog.setTitle(R.string.account_remove_title)
            alertDialog.setMessage(v.context.getString(R.string.account_remove_text, v.getAccountName()))
            alertDialog.setPositiveButton(R.string.account_remove_positive) { _: DialogInterface?, _: Int ->
                ZaltatoMeSdk.getInstance(v.context).removeAccount(v.context as Activity, 0, v.getAccountName(), object : ZaltatoMeCallback{
                    override fun onSuccess(message: String?) {
                        // SDK callbacks are posted to the main looper so view work and
                        // updateAccounts run on the UI thread.
                        Handler(Looper.getMainLooper()).post {
                            updateAccounts()
                        }
                    }

                    override fun onError(message: String?) {
                        Handler(Looper.getMainLooper()).post {
                            // The fragment's view can be gone by the time the callback runs, so
                            // the snackbar is shown only while it still exists.
                            view?.let {
                                Snackbar.make(it, "Error remove account: $message", Snackbar.LENGTH_SHORT).show()
                            }
                        }
                    }
                    override fun onCancel(message: String?) {
                    }

                })
            }
            alertDialog.setNegativeButton(R.string.account_remove_negative, null)
            alertDialog.show()
            return true
        }
        return false
    }

    override fun onClick(v: View?) {
        // Taps are ignored once Auth already holds an account name, so a second login cannot start
        // while one is active.
        if(Auth.getAccountName() != null) return
        if (v is AccountItem) {
            // A saved account logs in directly by name after a 200 ms delay. An item with no name
            // only shows a snackbar.
            v.getAccountName()?.let {
                Handler(Looper.getMainLooper()).postDelayed({
                    Auth.login(it)
                }, 200)
            } ?: view?.let { Snackbar.make(it, "AccountName is NULL", Snackbar.LENGTH_SHORT).show() }
        } else {
            when (v?.id) {
                R.id.google -> {
                    // Sign-in starts only when Play Services reports SUCCESS. Any other status
                    // shows the library's resolution dialog plus a snackbar with the numeric
                    // status.
                    val status = GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(context)
                    if (status == ConnectionResult.SUCCESS) {
                        val signInIntent = getGoogleSignInClient().signInIntent
                        startActivityForResult(signInIntent,
                            GOOGLE_SIGN_IN
                        )
                    } else {
                        GoogleApiAvailability.getInstance()
                            .getErrorDialog(activity as Activity?, status, 0).show()
                        Snackbar.make(v, "GooglePlayResult: $status", Snackbar.LENGTH_SHORT).show()
                    }
                }
                R.id.ip -> {
                    // The SDK runs the IP login itself, with MeWaitActivity as its waiting screen.
                    // This button gets its click listener only in showIpEnter, after checkIp finds
                    // an IP user.
                    ZaltatoMeSdk.LogInIp(activity, MeWaitActivity::class.java, object : ZaltatoMeCallback {
                        override fun onSuccess(message: String?) {
                            Auth.login(message)
                        }

                        override fun onError(message: String?) {
                            Handler(Looper.getMainLooper()).post {
                                view?.let {
                                    Snackbar.make(it, message.toString(), Snackbar.LENGTH_SHORT).show()
                                }
                            }
                        }

                        override fun onCancel(message: String?) {

                        }

                    })
                }
                R.id.facebook -> {
                    // Login goes through the installed Facebook app (KATANA_ONLY) when it is
                    // present. Otherwise it uses device authorization through DeviceLoginManager.
                    val loginManager: LoginManager = if (isFacebookInstalled()) {
                        LoginManager.getInstance().apply {
                            setLoginBehavior(LoginBehavior.KATANA_ONLY)
                        }
                    }
                    else {
                        DeviceLoginManager().apply {
                            setLoginBehavior(LoginBehavior.DEVICE_AUTH)
                        }
                    }
                    // The manager must be created and registered before logInWithReadPermissions,
                    // because the result is routed back to it in onActivityResult.
                    mFbCallbackManager = CallbackManager.Factory.create()
                    loginManager.registerCallback(mFbCallbackManager, object : FacebookCallback<LoginResult> {
                        override fun onSuccess(loginResult: LoginResult) {
                            // The Facebook access token string is exchanged for a portal login by
                            // the SDK.
                            ZaltatoMeSdk.LogInFacebook(activity, MeWaitActivity::class.java, loginResult.accessToken.token, object : ZaltatoMeCallback{
                                override fun onSuccess(message: String?) {
                                    Auth.login(message)
                                }

                                override fun onError(message: String?) {
                                    Handler(Looper.getMainLooper()).post {
                                        view?.let {
                                            Snackbar.make(it, message.toString(), Snackbar.LENGTH_SHORT).show()
                                        }
                                    }
                                }

                                override fun onCancel(message: String?) {

                                }

                            }, true)
                        }

                        // A user cancel on the Facebook side is silently ignored.
                        override fun onCancel() {

                        }

                        override fun onError(exception: FacebookException?) {
                            Handler(Looper.getMainLooper()).post {
                                view?.let {
                                    Snackbar.make(it, exception?.message.toString(), Snackbar.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
                    loginManager.logInWithReadPermissions(this, arrayListOf("public_profile", "email", "user_friends"))
                }
                R.id.password -> {
                    // The password dialog is a separate activity. Its login and password come back
                    // as extras and are handled under LOGIN_PASSWORD_DIALOG.
                    startActivityForResult(Intent(context, LoginPasswordDialog::class.java), LOGIN_PASSWORD_DIALOG)
                    activity?.overridePendingTransition(R.anim.fade_in, R.anim.empty)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GOOGLE_SIGN_IN) {
            // A non-OK Google result (for example, the user backing out) is dropped without a
            // message.
            if (resultCode == RESULT_OK) {
                try {
                    // Task.result throws if sign-in failed, and the catch below turns that into a
                    // snackbar. Only the server auth code requested in getGoogleSignInClient is
                    // sent to the SDK.
                    GoogleSignIn.getSignedInAccountFromIntent(data).result?.let { account ->
                        val token = account.serverAuthCode
                        // Signing out of the Google client right after reading the code clears its
                        // cached account. The SDK call below still uses the already-read token.
                        getGoogleSignInClient().signOut()
                        ZaltatoMeSdk.LogInGoogle(activity, MeWaitActivity::class.java, token, object : ZaltatoMeCallback{
                            override fun onSuccess(message: String?) {
                                Auth.login(message)
                            }

                            override fun onError(message: String?) {
                                Handler(Looper.getMainLooper()).post {
                                    view?.let {
                                        Snackbar.make(it, message.toString(), Snackbar.LENGTH_SHORT).show()
                                    }
                                }
                            }

                            override fun onCancel(message: String?) {

                            }

                        }, true)
                    }
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        view?.let {
                            Snackbar.make(it, e.message.toString(), Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // If no Facebook tap created a manager, the result cannot be delivered, and only a
            // snackbar is shown.
            mFbCallbackManager?.let {
                it.onActivityResult(requestCode, resultCode, data)
            } ?: view?.let { Snackbar.make(it, "Facebook Callback is NULL", Snackbar.LENGTH_SHORT).show() }
        } else if (requestCode == LOGIN_PASSWORD_DIALOG && resultCode == RESULT_OK && data != null) {
            val login = data.getStringExtra("login")
            val password = data.getStringExtra("password")
            ZaltatoMeSdk.LogInZaltato(activity, MeWaitActivity::class.java, login, password, object : ZaltatoMeCallback{
                override fun onSuccess(message: String?) {
                    Auth.login(message)
                }

                override fun onError(message: String?) {
                    Handler(Looper.getMainLooper()).post {
                        view?.let {
                            Snackbar.make(it, message.toString(), Snackbar.LENGTH_SHORT).show()
                        }
                        // On a failed login, the dialog reopens prefilled with the same login and
                        // password, so the user can correct them instead of retyping.
                        startActivityForResult(Intent(context, LoginPasswordDialog::class.java).putExtra("login", login).putExtra("password", password), LOGIN_PASSWORD_DIALOG)
                        activity?.overridePendingTransition(R.anim.fade_in, R.anim.empty)
                    }
                }

                override fun onCancel(message: String?) {

                }

            })
        }
        // Called for every request code, including ones handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.v2_login_wizard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val zaltatoMeSdk = ZaltatoMeSdk.getInstance(context)

        val accountList = zaltatoMeSdk.accounts
        // With no saved accounts, the account section and its heading are hidden and the "new"
        // text is shown. updateAccounts reverses this once accounts appear.
        if (accountList.size == 0) {
            view.findViewById<View>(R.id.content).visibility = View.GONE
            view.findViewById<TextView>(R.id.topText).visibility = View.GONE
            view.findViewById<TextView>(R.id.otherText).setText(R.string.login_dialod_new_text)
        }

        // Click and long-click go to this fragment, where onClick and onLongClick act only when
        // the view is an AccountItem.
        view.findViewById<View>(R.id.accountRecycler).apply {
            setOnClickListener(this@AccountFragment)
            setOnLongClickListener(this@AccountFragment)
        }
        view.findViewById<View>(R.id.google).setOnClickListener(this)
        view.findViewById<View>(R.id.facebook).setOnClickListener(this)
        view.findViewById<View>(R.id.password).setOnClickListener(this)
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // With an enter animation, checkIp waits until the animation ends. The listener is cleared
        // first so it fires once, and the view check skips the lookup if the view was already
        // destroyed.
        if (nextAnim > 0) {
            return AnimationUtils.loadAnimation(context, nextAnim).apply {
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        animation?.setAnimationListener(null)
                        view?.let { checkIp() }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }
                })
            }

        }
        // Reached only when there is no animation resource. checkIp runs immediately, and
        // returning null leaves the default transition behavior.
        checkIp()
        return null
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume so accounts added or removed while the screen was hidden
        // appear.
        updateAccounts()
    }

    /**
     * Reads the SDK's account list and toggles the account section. A non-empty list always
     * refreshes the recycler, but the visibility and text switch only when the section was hidden.
     * An empty list hides it only if it was visible, so repeated calls do not restart the
     * transition.
     */
    fun updateAccounts() {
        view?.let { view ->
            ZaltatoMeSdk.getInstance(context).let { zaltatoMeSdk ->
                val accountList = zaltatoMeSdk.accounts
                if (accountList.size != 0) {
                    TransitionManager.beginDelayedTransition(view as ViewGroup)
                    view.findViewById<AccountRecycler>(R.id.accountRecycler).update()
                    view.findViewById<View>(R.id.content).let { content ->
                        if (content.visibility == View.GONE) {
                            content.visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.topText).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.otherText).setText(R.string.login_dialod_add_text)
                        }
                    }
                } else {
                    view.findViewById<View>(R.id.content).let { content ->
                        if (content.visibility == View.VISIBLE) {
                            TransitionManager.beginDelayedTransition(view as ViewGroup)
                            content.visibility = View.GONE
                            view.findViewById<TextView>(R.id.topText).visibility = View.GONE
                            view.findViewById<TextView>(R.id.otherText).setText(R.string.login_dialod_new_text)
                        }
                    }
                }
            }
        }
    }

    private fun checkIp() {
        // Uses the application context rather than the fragment's, so the request does not depend
        // on the fragment staying attached.
        ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).getIpInfo(object : ZaltatoMeCallback2 {
            override fun onSuccess(message: String?) {
                message?.let {
                    try {
                        val json = JSONObject(it)
                        val ip = json.getString("ip")
                        val user = json.getJSONObject("user")
                        // Display name: if first_name is null it falls back to user_name.
                        // Otherwise non-null middle_name and last_name are appended with spaces,
                        // so first "Ann", middle null, last "Lee" gives "Ann Lee".
                        val userName = user.getJSONObject("user_real_name").let {
                            if (it.isNull("first_name")) user.getString("user_name")
                            else "${it.getString("first_name")}${if (it.isNull("middle_name")) "" else " ${it.getString("middle_name")}"}${if (it.isNull("last_name")) "" else " ${it.getString("last_name")}"}"
                        }
                        val image = "https://api.iptv-portal.example/avatar.php?user_id=" + user.getString("user_id");
                        Handler(Looper.getMainLooper()).post {
                            showIpEnter(ip, userName, image)
                        }
                    } catch (e: Exception){ }
                }
            }

            // Both error callbacks do the same thing: they move focus to the Google button, so the
            // screen has a focused control when no IP login is offered.
            override fun onError(error: ZaltatoMeCallback2.ZaltatoMeCallbackError?) {
                Handler(Looper.getMainLooper()).post {
                    val view = view
                    if (view != null) {
                        view.findViewById<View>(R.id.google).requestFocus()
                    }
                }
            }

            override fun onSuccess(messages: Array<String>?) {

            }

            override fun onError(message: String?) {
                Handler(Looper.getMainLooper()).post {
                    view?.let {
                        it.findViewById<View>(R.id.google).requestFocus()
                    }
                }
            }

            override fun onCancel(message: String?) {
            }

        })
    }

    /**
     * Fills in and reveals the IP login block, then registers the click listener that routes to
     * the R.id.ip branch of onClick. Does nothing if the view is gone.
     */
    fun showIpEnter(ip: String, name: String, avatarUrl: String) {
        view?.let {
            val textView = it.findViewById<View>(R.id.partnerText)
            val imageView = it.findViewById<ImageView>(R.id.ipAvatar)
            val vIp = it.findViewById<View>(R.id.ip)
            val tvName = it.findViewById<TextView>(R.id.ipName)
            val tvIp = it.findViewById<TextView>(R.id.ipArrd)
            tvName.text = name
            tvIp.text = ip
            Picasso.get()
                .load(avatarUrl)
                .transform(TvBitmapTransform(imageView.layoutParams.width, imageView.layoutParams.height))
                .into(imageView)

            vIp.setOnClickListener(this)

            // The transition is started before the visibility changes so they animate together
            // inside content2.
            TransitionManager.beginDelayedTransition(it.findViewById(R.id.content2))
            textView.visibility = View.VISIBLE
            imageView.visibility = View.VISIBLE
            vIp.visibility = View.VISIBLE
            tvName.visibility = View.VISIBLE
            tvIp.visibility = View.VISIBLE
        }
    }

    private fun isFacebookInstalled(): Boolean {
        return try {
            // getPackageInfo throws when the package is not installed, which the catch turns into
            // false.
            activity?.packageManager?.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A new client and options are built on each call. The server auth code requested here is the
     * token that onActivityResult passes to LogInGoogle. context!! throws if the fragment is not
     * attached.
     */
    private fun getGoogleSignInClient(): GoogleSignInClient {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope("email"))
            .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .build()
        return GoogleSignIn.getClient(context!!, options)
    }
}
