package tv.zaltato.android.ui.right.profile

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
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
import kotlinx.coroutines.launch
import me.BaseFormLayout
import me.Poster
import re.BitmapPoster
import re.PosterView
import te.BaseCardLayout
import tv.zaltato.android.MainActivity
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth

@Keep
class ProfileLayout : BaseFormLayout<ProfileModel> {

    private var dialog: AlertDialog? = null
    private var fbCallback: CallbackManager? = null
    lateinit var viewPager: ViewPager
    private var poster: Poster? = null

    companion object

    /**
     * text defaults to -1 when no string resource is given; none of the tabs built here set it.
     */
    data class TabItem(@DrawableRes val icon: Int, val layout: Int, @StringRes val text: Int = -1)

    private var tabItems: Array<TabItem> = emptyArray()

    private fun onDataLoaded(postFunction: () -> Unit, loaded: Boolean) {
        if (loaded) {
            val driver = rowDriver
            val list = ArrayList<BaseCardLayout>()
            for (achieve in viewModel.achieves) {
                // Achievements that have progress are listed only in states 1 and 2
                if (achieve.progress == 0 || achieve.status in 1 until 3) {
                    // Ids run 1, 2, 3… over the kept achievements only, so skipped ones leave no
                    // gaps.
                    list.add(BaseCardLayout(list.size + 1L, achieve.progress > 0, achieve))
                }
            }
            driver.setItems(list.toTypedArray(), ProfileRowCardLayout::class.java)

            val tabs = mutableListOf(
                TabItem(R.drawable.ic_account_box, R.layout.ui_right_profile_name),
                TabItem(R.drawable.ic_email, R.layout.ui_right_profile_mail),
                TabItem(R.drawable.ic_phone, R.layout.ui_right_profile_phone),
                TabItem(R.drawable.cake_variant, R.layout.ui_right_profile_birthday),
                TabItem(R.drawable.gender_male_female, R.layout.ui_right_profile_gender),
                TabItem(R.drawable.ic_location_on, R.layout.ui_right_profile_location),
                TabItem(R.drawable.ic_rc_ualogo_, R.layout.ui_right_profile_password),
                TabItem(R.drawable.facebook, R.layout.ui_right_profile_facebook)
            )
            // The Google tab goes right before the Facebook tab
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                tabs.add(tabs.lastIndex, TabItem(R.drawable.google_logo_color, R.layout.ui_right_profile_google))
            }
            if (!viewModel.login.value.isNullOrEmpty()) {
                // Inserted one before the last-but-one tab. With Google present it lands before
                // Google (Zaltato 7, Google 8, Facebook 9); without Google it lands before Password
                // (Zaltato 6, Password 7, Facebook 8).
                tabs.add(tabs.lastIndex - 1, TabItem(R.drawable.ic_lanetua, R.layout.ui_right_profile_zaltato))
            }
            // tabItems must be set before setTabs() and postFunction(), which may read it through
            // getState() or onAvatarLoaded().
            tabItems = tabs.toTypedArray()
            setTabs()
            postFunction()
            updatePoster()
        }
    }

    private fun onAvatarLoaded(bitmap: Bitmap?) {
        // tabItems stays empty until data has loaded, so indexing it by the pager position would
        // throw before then.
        if (tabItems.isNotEmpty()) {
            // The avatar is shown only while the name tab is open
            if (tabItems[viewPager.currentItem].layout == R.layout.ui_right_profile_name) {
                (getPoster() as PosterView).setPoster(BitmapPoster(context, bitmap))
            }
        }
    }

    private fun onFirstNameChanged(name: String?) {
        // When no view with R.id.name is found in the pager, nothing is updated.
        viewPager.findViewById<TextView>(R.id.name)?.text = name
    }

    private fun onLastNameChanged(surname: String?) {
        viewPager.findViewById<TextView>(R.id.surname)?.text = surname
    }

    private fun getFbLoginManager(): LoginManager {
        val isFb = isFacebookInstalled()

        // With the Facebook app installed, login goes only through that app; otherwise the
        // device-code flow is used.
        return if (isFb) {
            LoginManager.getInstance().apply {
                setLoginBehavior(LoginBehavior.KATANA_ONLY)
            }
        } else {
            DeviceLoginManager().apply {
                setLoginBehavior(LoginBehavior.DEVICE_AUTH)
            }
        }
    }

    fun getGoogleSignInClient(): GoogleSignInClient {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope("email"))
            .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .build()
        // Throws NullPointerException when context is null.
        return GoogleSignIn.getClient(context!!, options)
    }

    // A tab counts as filled when its profile field has a value
    private fun getState(position: Int): Boolean {
        // Positions outside tabItems, including every position before data has loaded, count as
        // not filled.
        return if (position in tabItems.indices) {
            when (tabItems[position].layout) {
                // Password and Zaltato tabs always count as filled.
                R.layout.ui_right_profile_password -> true
                R.layout.ui_right_profile_mail -> !viewModel.email.value.isNullOrEmpty()
                R.layout.ui_right_profile_phone -> !viewModel.phone.value.isNullOrEmpty()
                R.layout.ui_right_profile_name ->
                    !viewModel.firstName.value.isNullOrEmpty() && !viewModel.lastName.value.isNullOrEmpty()
                // A null or zero birthday counts as unset.
                R.layout.ui_right_profile_birthday -> (viewModel.birthday.value ?: 0L) > 0L
                // A null gender maps to -1 and counts as unset; 0 counts as set.
                R.layout.ui_right_profile_gender -> (viewModel.gender.value ?: -1) >= 0
                R.layout.ui_right_profile_zaltato -> true
                R.layout.ui_right_profile_location -> !viewModel.location.value.isNullOrEmpty()
                R.layout.ui_right_profile_facebook -> viewModel.facebook.value != null
                R.layout.ui_right_profile_google -> viewModel.google.value != null
                else -> true
            }
        } else false
    }

    private fun isFacebookInstalled(): Boolean {
        val packageName = "com.facebook.katana"

        return try {
            // Catching Exception also covers a context that is not a MainActivity, which reports
            // the app as not installed.
            val mainActivity = context as MainActivity
            // getPackageInfo throws NameNotFoundException when the Facebook app is absent.
            mainActivity.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun onAccountButtonClick(loggedIn: Boolean, view: View) {
        if (loggedIn) {
            // When loggedIn is true, Auth.account must be non-null or this throws.
            Auth.logout(Auth.account!!)
        } else {
            showRemoveAccountDialog()
        }
    }

    /**
     * Covers the deprecated startActivityForResult call below.
     */
    @Suppress("DEPRECATION")
    private fun onClickButton(id: Int) {
        when (id) {
            R.id.fb -> {
                val model = viewModel.facebook.value

                if (model != null) {
                    showConfirmDialog(
                        getResources().getString(R.string.profile_binding_unbind_title),
                        String.format(
                            getResources().getString(R.string.profile_binding_unbind_message),
                            "Facebook",
                            viewModel.facebook.value!!.name
                        ),
                        getResources().getString(R.string.profile_binding_unbind_button)
                    ) {
                        scope.launch {
                            viewModel.unbindFacebook()
                        }
                    }
                } else {
                    val fbLoginManager = getFbLoginManager()
                    val i3 = object : FacebookCallback<LoginResult> {

                        override fun onSuccess(result: LoginResult) {
                            scope.launch {
                                viewModel.bindFacebook(result)
                            }
                        }

                        override fun onError(error: FacebookException) {
                            Toast.makeText(
                                context,
                                "FB ERROR: ${error.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        // Cancelling leaves the binding unchanged and shows nothing.
                        override fun onCancel() {

                        }
                    }

                    // Each login attempt replaces the stored manager and its registered callback.
                    fbCallback = CallbackManagerImpl()
                    fbLoginManager.registerCallback(fbCallback, i3)
                    val activity = context as MainActivity
                    // Requests only the public_profile and email read permissions.
                    fbLoginManager.logInWithReadPermissions(activity, arrayListOf("public_profile", "email"))
                }
            }
            R.id.google -> {
                val model = viewModel.google.value

                if (model != null) {
                    showConfirmDialog(
                        getResources().getString(R.string.profile_binding_unbind_title),
                        String.format(
                            getResources().getString(R.string.profile_binding_unbind_message),
                            "Google",
                            viewModel.google.value!!.name
                        ),
                        getResources().getString(R.string.profile_binding_unbind_button)
                    ) {
                        scope.launch {
                            viewModel.unbindGoogle()
                        }
                    }
                } else {
                    val googleApi = GoogleApiAvailability.getInstance()
                    // Play Services availability is checked again on click, since it may have
                    // changed since the tabs were built.
                    val code = googleApi.isGooglePlayServicesAvailable(context)

                    if (code == ConnectionResult.SUCCESS) {
                        val signInIntent = getGoogleSignInClient().signInIntent
                        val context = context as MainActivity
                        // The sign-in result comes back to MainActivity with request code 2002
                        context.startActivityForResult(signInIntent, 2002)
                    } else {
                        // getErrorDialog returns null for errors the user cannot resolve, so
                        // nothing is shown then.
                        googleApi.getErrorDialog(context as MainActivity, code, 0)?.show()
                    }
                }
            }
        }
    }

}
