/*
 * Implements the profile editing form: a BaseFormLayout whose ViewPager and TabLayout show one
 * page per profile field, next to a PosterView that shows the avatar, a service logo or an
 * achievement for the open tab. getData(postFunction) binds the views and observes ProfileModel.
 * Once ready turns true, onDataLoaded builds tabItems and setTabs installs the pages, whose
 * widgets updatePage wires so that edits call updateButton to decide whether the current value can
 * be saved. onButtonClick sends that one field through Auth.createRequest and writes the accepted
 * value back into the model, while Facebook and Google binding leave the app and come back through
 * onActivityResult. tabItems, the tab positions and viewPager.currentItem share one index, so most
 * methods find the current page through tabItems[viewPager.currentItem].layout.
 */
package tv.zaltato.android.ui.right.profile

import android.content.Context
import android.transition.TransitionManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import widget.LogoPoster
import widget.NamePoster
import widget.ProfileClickListener
import tv.zaltato.cabinet.profile.ProfileFab
import widget.PosterView
import stats.StatTracker
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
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
import kotlinx.coroutines.CancellationException
import forms.BaseFormLayout
import forms.getPoster
import forms.getViewModel
import kotlin.jvm.internal.Ref
import poster.BitmapPoster
import card.CardItem as BaseCardLayout
import tv.zaltato.android.MainActivity
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.CountDownTimer
import android.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import poster.Poster
import widget.PosterImage
import widget.TabPagerAdapter
import navigation.Navigation
import android.util.Patterns
import androidx.core.content.ContextCompat.checkSelfPermission
import androidx.core.content.ContextCompat.getDrawable
import LocationHelper
import appcore.AppConfig
import android.text.InputType
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import androidx.core.widget.doOnTextChanged
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.math.roundToInt
import android.graphics.Color
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Chronometer
import android.widget.CompoundButton
import androidx.annotation.IdRes
import androidx.core.view.children
import com.google.android.material.snackbar.Snackbar
import poster.Poster as PosterLayout
import poster.AvatarPoster
import tv.zaltato.android.BuildConfig
import com.facebook.FacebookSdk
import java.util.Calendar
import stat.StatAdapter
import stat.StatComparator
import tv.zaltato.android.ui.right.FormButton
import org.json.JSONObject
import tv.zaltato.android.AppSingleton as App
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet

@Keep
class ProfileLayout(context: Context) : BaseFormLayout<ProfileModel>(context), OnProfileActionListener {
    /**
     * PASS is the masked text shown in place of an existing password. updateButton and
     * onPasswordFocusChanged compare against the same "******" literal, so the mask itself never
     * counts as a new password.
     */
    companion object {
        const val PASS = "******"
    }

    /**
     * layout is both the page to inflate and the tab's identity: every when over tabItems switches
     * on it. A text of -1 means no label, because setTabs only calls setText when text is above 0.
     */
    data class TabItem(@DrawableRes val icon: Int, val layout: Int, @StringRes val text: Int = -1)

    override val dataResource: Int = R.layout.ui_right_profile_v2

	override val viewModelClass get() = ProfileModel::class.java

	// Stat
	private var stat: StatTracker? = null

	override var poster: PosterLayout = object : PosterView(context) {
		
		// Picks the poster item by the poster's runtime type and returns null while no viewModel
		// exists or for any other poster type. An AvatarPoster goes through onNamePoster with its
		// bitmap in the third slot and no name, and only a LogoPoster passes true in the fifth
		// slot.
		override fun onPoster(poster: Poster?, event: PosterView.Focus): View? {
			val viewModel = viewModel
			return when (poster) {
				is LogoPoster -> viewModel?.let {
					onLogoPoster(
						PosterItem(
							poster.logo,
							null,
							null,
							null,
							true,
							showLogo = poster.colored,
							onFocus = null,
						)
					)
				}
				
				is NamePoster -> viewModel?.let {
					onNamePoster(
						PosterItem(
							null,
							null,
							null,
							poster.name,
							false,
							showLogo = false,
							onFocus = null,
						)
					)
				}
				
				is AvatarPoster -> viewModel?.let {
					onNamePoster(
						PosterItem(
							null,
							null,
							poster.bitmap,
							null,
							false,
							showLogo = false,
							onFocus = null,
						)
					)
				}
				
				else -> null
			}
		}
		
	}.also { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) }

    /**
     * Assigned in getData(postFunction). Any observer or listener that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewPager: ViewPager

    /**
     * Stays empty until onDataLoaded runs. Entry i matches tab i and ViewPager page i, which is
     * why several observers check isNotEmpty before indexing with viewPager.currentItem.
     */
    private var tabItems: Array<TabItem> = emptyArray()

	/**
	 * The cancel action reports a stat event and asks the model to restore the profile. Nothing
	 * happens while viewModel is null.
	 */
	private val fab = object : ProfileFab(context) {
		override fun onClickCancel(layout: ProfileFab) {
			viewModel?.also { viewModel ->
				StatManager.sendStatEvent(layout.context, "\u0420\u0435\u0441\u0442\u0430\u0440\u0442 \u043f\u0440\u043e\u0444\u0438\u043b\u044e")
				viewModel.restoreProfile()
			}
		}
	}.also { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)) }

	/**
	 * Built only in debug builds. The init block reassigns this field in both of its branches, so
	 * after construction it holds either the account ProfileFab or null, and updateTranslations
	 * and focusSearch read that value.
	 */
	private var fabAccountProfile = if (BuildConfig.DEBUG) {
		FloatingActionButton(context).apply {
			
			tag = "PROFILE"
			setImageResource(R.drawable.ic_person_24dp)
			
			onCreateContentDescription()?.also {
				contentDescription = it
			}
			
			imageTintList = Color.WHITE.toColorStateList()
			
			if (preCapLollipop) {
				compatElevation = resources.getDimension(R.dimen.lb_control_z_medium)
			} else {
				if (atLeastLollipop) {
					elevation = resources.getDimension(R.dimen.lb_control_z_medium)
				}
			}
			
			setEnsureMinTouchTargetSize(false)
			
			addView(
				this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
			)
		}
	} else null

    /**
     * addView with index 0 puts the view first among the children, so it draws beneath the poster
     * and the rest of the form.
     */
    init {
        initialize()
        setClipChildren(false)
        addView(fab, 0)
        // The extra button is created only when the current account lists more than one account. A
        // missing account or account list counts as 0.
        val hasProfiles = (Auth.currentAccount?.accounts?.size ?: 0) > 1
        if ((Auth.currentAccount?.accounts?.size ?: 0) > 1) {
            val accountFab = ProfileFab(context).apply {
                this.tag = if (hasProfiles) "PROFILE" else "REMOVE"
                this.setImageResource(if (hasProfiles) R.drawable.profile_change else R.drawable.baseline_person_off_24)
                this.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                // compatElevation is set directly in pixels (3.0f), not as a dimension resource
                // like the debug button's.
                this.compatElevation = 3.0f
                this.setOnClickListener(ProfileClickListener(hasProfiles, this@ProfileLayout, 0))
            }
            fabAccountProfile = accountFab
            addView(accountFab, 0)
        } else {
            fabAccountProfile = null
        }
    }

    private lateinit var tabs: TabLayout

    /**
     * All three callbacks find the tab's position by scanning 0 until tabCount and comparing tab
     * objects, then recolour its icon. Reselecting is treated like selecting, and a tab that is
     * not found (index -1) is left alone.
     */
    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            tab?.let {
                val index = (0..<tabs.tabCount).firstOrNull { tabs.getTabAt(it) == tab } ?: -1
                if (index >= 0)
                    updateTint(index, tab, true)
            }
        }
        override fun onTabReselected(tab: TabLayout.Tab?) {
            tab?.let {
                val index = (0..<tabs.tabCount).firstOrNull { tabs.getTabAt(it) == tab } ?: -1
                if (index >= 0)
                    updateTint(index, tab, true)
            }
        }
        override fun onTabUnselected(tab: TabLayout.Tab?) {
            tab?.let {
                val index = (0..<tabs.tabCount).firstOrNull { tabs.getTabAt(it) == tab } ?: -1
                if (index >= 0)
                    updateTint(index, tab, false)
            }
        }
    }

    /**
     * Wires the model's LiveData to the views. If updated already holds a timestamp above 0, the
     * form is filled at once instead of waiting for the first observer callback.
     */
    override fun getData() {
        val updatedData = getViewModel().updated.value ?: 0L
        if (updatedData > 0L) {
            onData(updatedData, getViewModel().profile.value)
        }
        getViewModel().updated.observe(this) {
            // isDataReady.value must be non-null here, because the !! throws otherwise. A new
            // updated value refreshes the form only while the data is not yet marked ready.
            if (!getViewModel().isDataReady.value!!) {
                onData(it, getViewModel().profile.value)
            }
        }
        // These observers assume updated.value is non-null when profile or init change, because
        // the !! throws otherwise.
        getViewModel().profile.observe(this) { onData(getViewModel().updated.value!!, it) }
        getViewModel().init.observe(this) { onData(getViewModel().updated.value!!, getViewModel().profile.value) }
        getViewModel().isDataReady.observe(this) {
            getViewModel().updated.value?.let { updated ->
                onData(updated, getViewModel().profile.value)
            }
        }
        getViewModel().smsSent.observe(this) {
            updatePhoneCodeTime()
        }
        getViewModel().phoneMode.observe(this) {
            updateButton()
        }
        getViewModel().phone.observe(this) {
            viewPager.findViewById<TextView>(R.id.phone)?.text = it
        }
        getViewModel().error.observe(this) {
            viewPager.findViewById<TextView>(R.id.mail)?.text = it
        }
        // phoneTime 0 means no code is pending: the number input comes back and the code input is
        // hidden. Any other value, null included, shows the code input. The timer is stopped or
        // refreshed only when the phone tab is the current page, with a delayed transition so the
        // swap animates.
        getViewModel().phoneTime.observe(this) {
            if (it != null && it == 0L) {
                if (tabItems.isNotEmpty()) {
                    if (tabItems[viewPager.currentItem].layout == R.layout.ui_right_profile_phone)  {
                        TransitionManager.beginDelayedTransition(viewPager)
                        this.stopTimer()
                    }
                }
                viewPager.findViewById<ViewGroup>(R.id.phoneLayout)?.visibility = View.VISIBLE
                viewPager.findViewById<ViewGroup>(R.id.phoneCodeLayout)?.visibility = View.GONE

            } else {
                if (tabItems.isNotEmpty()) if (tabItems[viewPager.currentItem].layout == R.layout.ui_right_profile_phone) {
                    TransitionManager.beginDelayedTransition(viewPager)
                    updatePhoneCodeTime()
                }
                viewPager.findViewById<ViewGroup>(R.id.phoneLayout)?.visibility = View.GONE
                viewPager.findViewById<ViewGroup>(R.id.phoneCodeLayout)?.visibility = View.VISIBLE
                // A null phoneTime is shown as "---" in the code prompt.
                viewPager.findViewById<TextView>(R.id.phoneCodeText)?.text =  resources.getString(R.string.profile_contacts_phone_code_text, it ?: "---")
            }
            updateButton()
        }
        // The error goes under the code input while a code is pending (phoneMode above 0) and
        // under the number input otherwise. phoneMode.value must be non-null here.
        getViewModel().phoneNumber.observe(this) {
            if (getViewModel().phoneMode.value!! > 0) {
                viewPager.findViewById<ProfileInputLayout>(R.id.phoneCodeInputLayout)?.error = it

            } else {
                viewPager.findViewById<ProfileInputLayout>(R.id.phoneLayout)?.error = it
            }
        }
        getViewModel().location.observe(this) {
            viewPager.findViewById<EditText>(R.id.location)?.setText(it)
        }
        getViewModel().birthday.observe(this) {
            viewPager.findViewById<EditText>(R.id.birthday)?.let { view ->
                view.setText(it?.let { date ->
                    // Month names only in a supported app language, Ukrainian otherwise
                    val language = when (AppConfig.language ?: Locale.getDefault().language) {
                        "en" -> "en"
                        "ru" -> "ru"
                        else -> "uk"
                    }
                    // For example, 1 March 1990 in an English setting is shown as "01 Mar 1990". A
                    // null birthday clears the field.
                    SimpleDateFormat("dd MMM yyyy", Locale(language)).format(date)
                } ?: "")
            }
        }
        // 0 shows the male label. Any other value, null included, shows the female label.
        getViewModel().gender.observe(this) {
            viewPager.findViewById<EditText>(R.id.gender)?.let { view ->
                view.setText(if (it == 0) R.string.gender_m else R.string.gender_f)
            }
        }
        // true puts the PASS mask into the field and the hint for an existing password. false
        // leaves the field as it is and shows the hint for a new password.
        getViewModel().changePassword.observe(this) {
            viewPager.findViewById<ProfileInputLayout>(R.id.passwordLayout)?.let { view ->
                view.hint = resources.getString(
                    if (it) {
                        viewPager.findViewById<EditText>(R.id.password)?.setText(PASS)
                        R.string.profile_zaltato_pasword
                    } else R.string.profile_zaltato_pasword_new
                )
            }
        }
        // The poster changes only while the Google tab is open: the colour logo when nothing is
        // linked, otherwise the linked account's image. The button text is updated on any tab and
        // falls back to the bind label.
        getViewModel().linkAccount.observe(this) {
            if (tabItems.isNotEmpty()) {
                if (tabItems[viewPager.currentItem].layout == R.layout.ui_right_profile_google) {
                    if (it == null)
                        (poster as PosterView).setPoster(LogoPoster(context, R.drawable.google_logo_color, "", false))
                    else
                        (poster as PosterView).setPoster(NamePoster(context, it.img))
                }
            }
            viewPager.findViewById<Button>(R.id.google)?.let { button ->
                button.text = (it?.name ?: button.context.getString(R.string.profile_binding_bind))
            }
        }
        // Same rules as the Google observer above, for the Facebook tab and its button.
        getViewModel().linkFacebook.observe(this) {
            if (tabItems.isNotEmpty()) {
                if (tabItems[viewPager.currentItem].layout == R.layout.ui_right_profile_facebook) {
                    if (it == null)
                        (poster as PosterView).setPoster(LogoPoster(context, R.drawable.facebook, "", true))
                    else
                        (poster as PosterView).setPoster(NamePoster(context, it.img))
                }
            }
            viewPager.findViewById<Button>(R.id.fb)?.let { button ->
                button.text = (it?.name ?: button.context.getString(R.string.profile_binding_bind))
            }
        }
        // The box is written only when its state differs, because setting isChecked fires the
        // change listener that updatePage installs, and that listener reports onIpChecked.
        getViewModel().ip.observe(this) {
            viewPager.findViewById<CheckBox>(R.id.ip)?.let { box ->
                if (box.isChecked != it)
                    box.isChecked = it
            }
        }
    }

    /**
     * Copies the "id" and "msg" arguments into the model, with 0 and false when arguments are
     * missing.
     */
    override fun viewModelInit() {
        getViewModel().putInt("id", arguments?.getInt("id", 0) ?: 0)
        getViewModel().putBool("msg", arguments?.getBoolean("msg", false) ?: false
        )
    }

	// Facebook
	private var fbCallback: CallbackManager? = null

    /**
     * timer and timerTask are set together in updatePhoneCodeTime and cleared together in
     * stopTimer. stopTimer relies on this pairing.
     */
    private var timer: Timer? = null

    private var timerTask: TimerTask? = null

    /**
     * Holds the confirm dialog that is currently showing, so a new one can dismiss it and
     * onDetachedFromWindow can close it.
     */
    private var dialog: AlertDialog? = null

    /**
     * Runs for each value of the model's ready flag. false does nothing. true fills the
     * achievement rows, builds the tab list and installs it, then runs the caller's postFunction
     * and finally sets the poster for the page setTabs selected.
     */
    private fun onDataLoaded(postFunction: () -> Unit, loaded: Boolean) {
        if (loaded) {
            val driver = rowDriver
            val list = ArrayList<BaseCardLayout>()
            for (achieve in viewModel.achieves) {
                // Achievements that have progress are listed only in states 1 and 2
                if (achieve.progress == 0 || achieve.status in 1 until 3) {
                    // Row ids count from 1 in the order rows are added, so skipped achievements
                    // leave no gaps. The second argument is true only for achievements with
                    // progress.
                    list.add(BaseCardLayout(list.size + 1L, achieve.progress > 0, achieve))
                }
            }
            driver.setRows(list.toTypedArray(), ProfileRowCardLayout::class.java)

            // The fixed base order is name, mail, phone, birthday, gender, location, password,
            // Facebook. setTabs later opens page 1 or 2 by default, and those positions are mail
            // and phone only because of this order.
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
                // Inserting at lastIndex puts Google at index 7, between Password and Facebook,
                // which moves Facebook to index 8.
                tabs.add(tabs.lastIndex, TabItem(R.drawable.google_logo_color, R.layout.ui_right_profile_google))
            }
            if (!viewModel.login.value.isNullOrEmpty()) {
                // Inserted one before the last-but-one tab. With Google present it lands before
                // Google (Zaltato 7, Google 8, Facebook 9); without Google it lands before Password
                // (Zaltato 6, Password 7, Facebook 8).
                tabs.add(tabs.lastIndex - 1, TabItem(R.drawable.ic_lanetua, R.layout.ui_right_profile_zaltato))
            }
            // tabItems must be assigned before setTabs, because the adapter, the icon loop and the
            // page listener all read it.
            tabItems = tabs.toTypedArray()
            setTabs()
            postFunction()
            updatePoster()
        }
    }

    /**
     * Sets a BitmapPoster with the given bitmap, null included, when the name page is current. Any
     * other page leaves the poster unchanged.
     */
    private fun onAvatarLoaded(bitmap: Bitmap?) {
        if (tabItems.isNotEmpty()) {
            // The avatar is shown only while the name tab is open
            if (tabItems[viewPager.currentItem].layout == R.layout.ui_right_profile_name) {
                (getPoster() as PosterView).setPoster(BitmapPoster(context, bitmap))
            }
        }
    }

    /**
     * Writes directly into the name field on whichever loaded page holds R.id.name. This write
     * fires the text listeners that updatePage installed.
     */
    private fun onFirstNameChanged(name: String?) {
        viewPager.findViewById<TextView>(R.id.name)?.text = name
    }

    private fun onLastNameChanged(surname: String?) {
        viewPager.findViewById<TextView>(R.id.surname)?.text = surname
    }

    /**
     * With the Facebook app present, login is forced through that app. Without it, a
     * DeviceLoginManager with device authorisation is used, so login works on a device that has no
     * Facebook app.
     */
    private fun getFbLoginManager(): LoginManager {
        val isFb = isFacebookInstalled()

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

    /**
     * Requests the account's e-mail, the "email" scope and a server auth code on top of the
     * default sign-in options. context must be non-null, because the !! throws otherwise.
     */
    fun getGoogleSignInClient(): GoogleSignInClient {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope("email"))
            .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .build()
        return GoogleSignIn.getClient(context!!, options)
    }

    // A tab counts as filled when its profile field has a value
    private fun getState(position: Int): Boolean {
        // For an index outside tabItems the tab counts as not filled. Example: birthday 0 or null
        // counts as empty, and gender needs a value of 0 or above, with null read as -1.
        return if (position in tabItems.indices) {
            when (tabItems[position].layout) {
                // Password and Zaltato tabs always count as filled.
                R.layout.ui_right_profile_password -> true
                R.layout.ui_right_profile_mail -> !viewModel.email.value.isNullOrEmpty()
                R.layout.ui_right_profile_phone -> !viewModel.phone.value.isNullOrEmpty()
                R.layout.ui_right_profile_name ->
                    !viewModel.firstName.value.isNullOrEmpty() && !viewModel.lastName.value.isNullOrEmpty()
                R.layout.ui_right_profile_birthday -> (viewModel.birthday.value ?: 0L) > 0L
                R.layout.ui_right_profile_gender -> (viewModel.gender.value ?: -1) >= 0
                R.layout.ui_right_profile_zaltato -> true
                R.layout.ui_right_profile_location -> !viewModel.location.value.isNullOrEmpty()
                R.layout.ui_right_profile_facebook -> viewModel.facebook.value != null
                R.layout.ui_right_profile_google -> viewModel.google.value != null
                else -> true
            }
        } else false
    }

    /**
     * getPackageInfo throws when the package is not installed, and the cast throws when the
     * context is not MainActivity. Either exception yields false.
     */
    private fun isFacebookInstalled(): Boolean {
        val packageName = "com.facebook.katana"

        return try {
            val mainActivity = context as MainActivity
            mainActivity.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A logged-in caller is logged out at once. Otherwise the logout goes through
     * showRemoveAccountDialog and its delayed confirm button.
     */
    internal fun onAccountButtonClick(loggedIn: Boolean, view: View) {
        if (loggedIn) {
            Auth.logout()
        } else {
            showRemoveAccountDialog()
        }
    }

    /**
     * Handles the Facebook and Google bind buttons. A linked service asks for confirmation and
     * then unbinds it in a coroutine. An unlinked service starts that service's sign-in. Any other
     * id does nothing.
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
                    val loginCallback = object : FacebookCallback<LoginResult> {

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

                        override fun onCancel() {

                        }
                    }

                    // A fresh callback manager is created for each attempt and kept in fbCallback,
                    // because onActivityResult forwards Facebook result codes to it. A failed
                    // login only shows a toast, and a cancelled login does nothing.
                    fbCallback = CallbackManagerImpl()
                    fbLoginManager.registerCallback(fbCallback, loginCallback)
                    val activity = context as MainActivity
                    // The context must be MainActivity, otherwise the cast throws
                    // ClassCastException. Only the public_profile and email read permissions are
                    // requested.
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
                    // Sign-in starts only when Play services report SUCCESS. Any other code shows
                    // the library's resolution dialog, which may be null and then nothing is
                    // shown.
                    val code = googleApi.isGooglePlayServicesAvailable(context)

                    if (code == ConnectionResult.SUCCESS) {
                        val signInIntent = getGoogleSignInClient().signInIntent
                        val activity = context as MainActivity
                        // The sign-in result comes back to MainActivity with request code 2002
                        activity.startActivityForResult(signInIntent, 2002)
                    } else {
                        googleApi.getErrorDialog(context as MainActivity, code, 0)?.show()
                    }
                }
            }
        }
    }

    /**
     * Id of the view that the base form uses to show errors.
     */
    override val errorSelector: Int get() = R.id.form_error

    /**
     * With neither location permission granted, both are requested with request code 0 and this
     * call ends without fetching. With either permission granted, a null result falls back to
     * updateLocation and a real location is reverse-geocoded by setLocation.
     */
    @SuppressLint("MissingPermission")
    private fun onClickLocation() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                context as Activity, arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ), 0)
        } else {
            try {
                LocationFetcher.fetch(context) { location ->
                    if (null == location) {
                        updateLocation()
                    } else {
                        setLocation(location)
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, "ERR $e", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The chooser's result comes back to onActivityResult as request code 2001, which hands the
     * picked Uri to setProfileAvatar. A failure to start the chooser shows a toast.
     */
    private fun openImageChooser() {
        try {
            (context as Activity).startActivityForResult(
                Intent.createChooser(Intent(
                    Intent.ACTION_GET_CONTENT)
                    .setType("image/*"),
                    "Choose an image"
                ),
                2001
            )
        } catch (e: Exception) {
            Toast.makeText(context, "Can't open gallery on this device", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Geocodes in Ukrainian, Russian or English, and any other language falls back to Ukrainian.
     * Only the first address's locality goes into the field, and the model gets the raw
     * coordinates.
     */
    @Suppress("DEPRECATION")
    private fun setLocation(location: Location) {
        try {
            val lang = AppConfig.language ?: Locale.getDefault().language
            val geo = Geocoder(context, Locale(when(lang) {
                "uk" -> "uk"
                "ru" -> "ru"
                "en" -> "en"
                else -> "uk"
            }))
            // An empty or null result makes the [0] or the !! throw. The catch turns that into the
            // "Error geocode" toast, and the model is not updated.
            val address = geo.getFromLocation(location.latitude, location.longitude, 1)!![0]
            viewPager.findViewById<EditText>(R.id.location).setText(address.locality)
            scope.launch {
                viewModel.setLocation(location)
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error geocode", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on the layout's coroutine scope: the copy and the upload run on Dispatchers.IO, and the
     * bitmap decode and poster change run on the scope's own dispatcher.
     */
    private fun setProfileAvatar(uri: Uri) {
        scope.launch {
            // copy the picked image into a temporary file
            val file: File? = withContext(Dispatchers.IO) {
                // A null stream leaves file null, and the whole avatar update is skipped. The temp
                // copy lives in cacheDir and is deleted once the upload returns or throws.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    File.createTempFile("fetch", ".tmp", context.cacheDir).also { target ->
                        target.outputStream().use { input.copyTo(it) }
                    }
                }
            }
            if (null != file) {
                // The avatar is decoded from the temp copy and shown before the upload starts, so
                // the poster changes even if avatarUpload later throws.
                viewModel.avatar.value = BitmapFactory.decodeFile(file.absolutePath)
                (poster as PosterView).setPoster(
                    PosterImage(
                        context,
                        viewModel.avatar.value
                    )
                )
                try {
                    withContext(Dispatchers.IO) {
                        avatarUpload(file)
                    }
                } finally {
                    file.delete()
                }
            }
        }
    }

    /**
     * Turns the save button into the save icon and label, then connects the tabs to the pager. It
     * installs the adapter, which inflates each page through updatePage, gives each tab its icon
     * and label, and selects the first page to show.
     */
    private fun setTabs() {
        formButton.apply {
            icon = ContextCompat.getDrawable(this@ProfileLayout.context, R.drawable.ic_save)
            setText(R.string.save)
        }
        // Clearing before adding keeps repeated setTabs calls from stacking copies of tabListener.
        tabs.clearOnTabSelectedListeners()
        tabs.addOnTabSelectedListener(tabListener)
        // setupWithViewPager runs before the adapter is set. TabLayout follows adapter changes and
        // builds its tabs when the adapter arrives, so getTabAt in the loop below finds them.
        tabs.setupWithViewPager(viewPager)

        viewPager.adapter = TabPagerAdapter(tabItems) {
            updatePage(it)
        }
        tabItems.forEachIndexed { index, item ->
            tabs.getTabAt(index)?.apply {
                if (item.icon > 0) {
                    // mutate gives this tab its own drawable state, so tinting it in updateTint
                    // does not recolour other users of the same resource.
                    icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, item.icon)!!.mutate())
                    updateTint(index, this, isSelected)
                }
                if (item.text > 0) {
                    setText(item.text)
                }
            }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // While a code is pending, the countdown runs only on the phone page, and
                // switching to another page stops the timer. Every page change also refreshes the
                // poster and the save button.
                if ((viewModel.phoneMode.value ?: 0L) > 0L) {
                    if (tabItems.isNotEmpty() &&
                        tabItems[position].layout == R.layout.ui_right_profile_phone) {
                        updatePhoneCodeTime()
                    } else {
                        stopTimer()
                    }
                }
                updatePoster()
                updateButton()
            }
        })
        // A navigation request whose second element is an Int opens that page. The request is then
        // rewritten with null so it is used only once. Without a request, a missing e-mail opens
        // page 1 first, then a missing phone opens page 2.
        val data = Navigation.profile.request.value
        if (null != data && data.second is Int) {
            viewPager.currentItem = data.second as Int
            Navigation.profile.request.value = Pair(data.first, null)
        } else {
            when {
                viewModel.email.value.isNullOrEmpty() -> {
                    // no email listed
                    viewPager.currentItem = 1
                }

                viewModel.phone.value.isNullOrEmpty() -> {
                    // no phone listed
                    viewPager.currentItem = 2
                }
            }
        }
    }

    /**
     * The calendar opens at the stored birthday, or at time 0 when there is none. The chosen date
     * is written as text in the same "dd MMM yyyy" form that updateButton and onButtonClick parse
     * back.
     */
    private fun showBirthdayPicker() {
        val picker = MaterialDatePicker.Builder
            .datePicker()
            .setCalendarConstraints(
                CalendarConstraints.Builder().setOpenAt(viewModel.birthday.value ?: 0L).build()
            )
            .build()
        picker.addOnPositiveButtonClickListener {
            viewPager.findViewById<EditText>(R.id.birthday)
                .setText(SimpleDateFormat("dd MMM yyyy", Locale(when(AppConfig.language ?: Locale.getDefault().language) {
                    "en" -> "en"
                    "ru" -> "ru"
                    "uk" -> "uk"
                    else -> "uk"
                })).format(it))
            updateButton()
        }
        picker.show((context as MainActivity).supportFragmentManager, picker.toString())
    }

    /**
     * Only one confirm dialog is kept: an open one is dismissed first. Every way of closing the
     * dialog clears the dialog field. confirm runs only for the positive button.
     */
    private fun showConfirmDialog(title: String, message: String, action: String, confirm: () -> Unit) {
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(action) { _, _ ->
                confirm()
                dialog = null
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                dialog = null
            }
            .setOnCancelListener {
                dialog = null
            }.show()
    }

    /**
     * Item ids 0 and 1 follow the gender codes, but only the chosen title is written into the
     * field. updateButton and onButtonClick turn the text back into a code by comparing it with
     * the male label.
     */
    private fun showGenderPicker() {
        val anchor = viewPager.findViewById<EditText>(R.id.gender)
        PopupMenu(context, anchor).apply {
            setOnMenuItemClickListener {
                anchor.setText(it.title)
                updateButton()
                true
            }
            menu.add(0, 0, 0, R.string.gender_m)
            menu.add(0, 1, 0, R.string.gender_f)
        }.show()
    }

    /**
     * The remove button starts disabled and the cancel button takes focus, so a user who confirms
     * at once still has to wait before logout becomes possible.
     */
    private fun showRemoveAccountDialog() {
        val dialog = AlertDialog
            .Builder(context)
            .setTitle(R.string.profile_dialog_remove_account_title)
            .setMessage(R.string.profile_dialog_remove_account_message)
            .setPositiveButton(R.string.profile_dialog_remove_account_action) { _, _ ->
                Auth.logout()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.isEnabled = false
            val caption = button.text
            // 10000 ms total with a tick every 1000 ms. With 9400 ms left, toSeconds gives 9 and
            // the +1 shows "(10)". onFinish restores the plain caption and enables the button.
            object : CountDownTimer(10000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    button.text = String.format(Locale.getDefault(), "%s (%d)", caption,
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1)
                }

                override fun onFinish() {
                    button.text = caption
                    button.isEnabled = true
                }
            }.start()
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
        }
        dialog.show()
    }

	/**
	 * Does nothing unless a task is scheduled. With a task, it cancels the task, cancels and
	 * purges its Timer and clears both fields, so updatePhoneCodeTime will create a new timer the
	 * next time it runs.
	 */
	private fun stopTimer() {
		timerTask?.also {
			it.cancel()
			timer!!.also {
				it.cancel()
				it.purge()
			}
			timer = null
			timerTask = null
		}
	}

    /**
     * Recomputes the save button's label and enabled state from the current page. The label swap
     * fades out in 50 ms, changes the icon and text, then fades back in. The swap is skipped when
     * the text is already correct, so repeated calls during typing do not restart the animation.
     */
    private fun updateButton () {
        val count = tabItems.size
        // Before the tabs exist, or with an index out of range, the button is left as it is.
        if (viewPager.currentItem in 0 until count) {
            // The phone page shows the confirm-code label only while phoneMode holds a pending
            // number above 0.
            if (tabItems[viewPager.currentItem].layout == R.layout.ui_right_profile_phone &&
                (viewModel.phoneMode.result() ?: 0L) > 0) {

                val text = resources.getString(R.string.profile_contacts_phone_code_button)
                if (formButton.text != text) {
                    formButton.animate().alpha(0F).setDuration(50).withEndAction {
                        formButton.icon = getDrawable(context, R.drawable.check_decagram)
                        formButton.text = text
                        formButton.animate().alpha(1F).setDuration(100).start()
                    }.start()
                }
            } else {
                val text = resources.getString(R.string.profile_button)
                if (formButton.text != text) {
                    formButton.animate().alpha(0F).setDuration(50).withEndAction {
                        formButton.icon = getDrawable(context, R.drawable.ic_save)
                        formButton.text = text
                        formButton.animate().alpha(1F).setDuration(150).start()
                    }.start()
                }
            }

            // Each page enables saving only when its input is valid and differs from the stored
            // value, and any other layout keeps the button disabled.
            formButton.isEnabled = when (tabItems[viewPager.currentItem].layout) {
                R.layout.ui_right_profile_name -> {
                    val name = viewPager.findViewById<EditText>(R.id.name).text.toString()
                    val surname = viewPager.findViewById<EditText>(R.id.surname).text.toString()
                    // Both fields must be non-empty and at least one must differ from the stored
                    // value.
                    name.isNotEmpty() && surname.isNotEmpty() && (name != viewModel.firstName.result() || surname != viewModel.lastName.result())
                }
                R.layout.ui_right_profile_phone -> {
                    if(viewModel.phoneMode.result() == 0L) {
                        // Formatting characters are dropped before comparing. "+38 (067)
                        // 123-45-67" becomes "380671234567": 12 digits, so it passes the length
                        // test if it differs from the stored phone.
                        val text = viewPager.findViewById<EditText>(R.id.phone)?.text ?.let {
                            val digits = it.toMutableList()
                            digits.removeAll { !it.isDigit() }
                            digits.joinToString("")
                        } ?: ""
                        text != viewModel.phone.result() && text.length == 12
                    } else {
                        // In code mode, any non-empty code enables confirmation.
                        var text = viewPager.findViewById<EditText>(R.id.phoneCode)?.text?.toString() ?: ""
                        text.isNotEmpty()
                    }
                }
                R.layout.ui_right_profile_mail -> {
                    val text = viewPager.findViewById<EditText>(R.id.mail)?.text.toString()
                    // The text must differ from the stored address and match Android's
                    // EMAIL_ADDRESS pattern.
                    text != viewModel.email.result() && Patterns.EMAIL_ADDRESS.matcher(text).matches()
                }
                R.layout.ui_right_profile_password -> {
                    val text = viewPager.findViewById<EditText>(R.id.password).text.toString()
                    // The PASS mask and an empty field never enable saving.
                    text.isNotEmpty() && text != "******"
                }
                R.layout.ui_right_profile_zaltato -> {
                    val checked = viewPager.findViewById<CheckBox>(R.id.ip).isChecked
                    val stored = viewModel.ipEnter.result()
                    // The button is enabled whenever the box differs from the stored ipEnter
                    // value.
                    checked  != stored
                }
                R.layout.ui_right_profile_birthday -> {
                    val text = viewPager.findViewById<EditText>(R.id.birthday).text.toString()
                    if (text.isNotEmpty()) {
                        // Dates are parsed only in the supported languages, falling back to Ukrainian
                        val language = when (AppConfig.language ?: Locale.getDefault().language) {
                            "en" -> "en"
                            "ru" -> "ru"
                            else -> "uk"
                        }
                        val locale = Locale(language)
                        val result = SimpleDateFormat("dd MMM yyyy", locale).parse(text)
                        // The text is parsed back with the same locale rule used to format it. For
                        // example, "01 Mar 1990" parsed in English gives that day's local midnight
                        // in milliseconds, compared with the stored birthday.
                        result?.time != viewModel.birthday.result()
                    } else false
                }
                R.layout.ui_right_profile_gender -> {
                    val gender = resources.getString(R.string.gender_m)
                    // Example: the field shows the male label, so the code is 0. A stored 0
                    // matches and keeps the button disabled, and a stored null never matches, so
                    // saving stays enabled.
                    val text = if (gender != viewPager.findViewById<EditText>(R.id.gender).text.toString()) 1 else 0
                    val gen = viewModel.gender.result()
                    val eq = gen != null && text == gen
                    !eq
                }
                R.layout.ui_right_profile_location -> {
                    val text = viewPager.findViewById<EditText>(R.id.location).text.toString()
                    // A non-empty location that differs from the stored one enables saving.
                    text.isNotEmpty() && text != viewModel.location.result()
                }
                else -> false
            }
        }
    }

    /**
     * Runs only if either location permission is granted and does nothing without one. The
     * location is set only when the helper returns exactly one location. Any other count shows a
     * toast with the count.
     */
    private fun updateLocation() {
        if (checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            try {
                LocationHelper.fetchLocations(context) {
                    if(it.size == 1) {
                        setLocation(it[0])
                    } else {
                        Toast.makeText(context, "location more 1 -> ${it.size}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Error get location: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fills and wires the widgets of the page for tabItems[position]. Views are looked up through
     * viewPager, so each id is expected to appear on only one page.
     */
    private fun updatePage(position: Int) {
        val pageId = tabItems[position].layout
        when (pageId) {
            R.layout.ui_right_profile_name -> {
                // The stored value is written before the listener is added, so filling the field
                // does not trigger updateButton.
                viewPager.findViewById<EditText>(R.id.name).apply {
                    setText(viewModel.firstName.value)
                    doOnTextChanged { _, _, _, _ ->
                        updateButton()
                    }
                }
                viewPager.findViewById<EditText>(R.id.surname).apply {
                    setText(viewModel.lastName.value)
                    doOnTextChanged { _, _, _, _ ->
                        updateButton()
                    }
                }
            }
            R.layout.ui_right_profile_gender -> {
                viewPager.findViewById<EditText>(R.id.gender).apply {
                    setText(if (viewModel.gender.value == 0) R.string.gender_m else R.string.gender_f)
                    // Opens a bottom sheet whose item keys are "male" and "female", preselecting
                    // the stored code. Clicking the surrounding layout forwards to this field.
                    setOnClickListener { view ->
                        ValueAlertBottomSheet
                            .create("profileGender", view)
                            .selectItem(
                                arrayOf("male" to R.string.gender_m, "female" to R.string.gender_f),
                                viewModel.gender.value
                            )
                            .setTitle(R.string.profile_gender_title)
                            .show(fragment.childFragmentManager, "profileGender")
                    }
                }
                viewPager.findViewById<ProfileInputLayout>(R.id.genderLayout)
                    .setOnClickListener {
                        viewPager.findViewById<EditText>(R.id.gender)?.performClick()
                    }
            }
            R.layout.ui_right_profile_facebook -> {
                // The button shows the linked account's name or the bind label. Clicks go through
                // the fragment's parent OnProfileActionListener with a fresh random id, the button
                // and the current page.
                viewPager.findViewById<Button>(R.id.fb).apply {
                    val name = viewModel.facebook.value?.name
                        ?: context.getString(R.string.profile_binding_bind)
                    text = name
                    setOnClickListener {
                        fragment.findParentListener<OnProfileActionListener>()
                            ?.onActionClick(
                                UUID.randomUUID().toString(),
                                it,
                                viewPager.currentItem
                            )
                    }
                }
            }
            R.layout.ui_right_profile_google -> {
                viewPager.findViewById<Button>(R.id.google).apply {
                    val name = viewModel.google.value?.name
                        ?: context.getString(R.string.profile_binding_bind)
                    text = name
                    setOnClickListener {
                        fragment.findParentListener<OnProfileActionListener>()
                            ?.onActionClick(
                                UUID.randomUUID().toString(),
                                it,
                                viewPager.currentItem
                            )
                    }
                }
            }
            R.layout.ui_right_profile_zaltato -> {
                viewPager.findViewById<CheckBox>(R.id.ip).apply {
                    // Written only when it differs, like the ip observer, so the change listener
                    // added next is not triggered. ipEnter.value must be non-null here.
                    if (isChecked != viewModel.ipEnter.value) {
                        this.isChecked = viewModel.ipEnter.value!!
                    }
                    setOnCheckedChangeListener { _, isChecked ->
                        fragment.findParentListener<OnProfileActionListener>()?.onIpChecked(
                            UUID.randomUUID().toString(),
                            isChecked,
                            viewPager.currentItem
                        )
                    }
                }
            }
            R.layout.ui_right_profile_location -> {
                viewPager.findViewById<EditText>(R.id.location).apply {
                    setText(viewModel.location.value)
                    doOnTextChanged { _, _, _, _ ->
                        updateButton()
                    }
                }
                // The end icon reports through the parent listener. In this class onEndIconClick
                // leads to onClickLocation.
                viewPager.findViewById<ProfileInputLayout>(R.id.locationLayout).run {
                    setEndButtonListener {
                        fragment.findParentListener<OnProfileActionListener>()?.onEndIconClick(
                            UUID.randomUUID().toString(),
                            it,
                            viewPager.currentItem
                        )
                    }
                }
            }
            // The text listener is added before setText, so the setText on the last line runs it
            // once and the icon matches the stored address from the start.
            R.layout.ui_right_profile_mail -> {
                val outMailLayout = viewPager.findViewById<ProfileInputLayout>(R.id.mailLayout)
                viewPager.findViewById<EditText>(R.id.mail).apply {
					doOnTextChanged { text, _, _, _ ->
						if (text?.toString() == viewModel.email.value) {
							if (text == null || text.isEmpty()) {
								outMailLayout.setEndIconDrawable(
									ContextCompat.getDrawable(
										context,
										R.drawable.checkbox_marked_circle_outline
									)!!
										.mutate()
										.apply {
											// 0.3 × 255 = 76.5, which rounds to an alpha of 77, so
											// the check icon is shown at about 30% while it
											// doesn't apply.
											alpha = (0.3f * 255).roundToInt()
										}
								)
							} else {
								outMailLayout.setEndIconDrawable(R.drawable.ic_verified)
							}
						} else {
							// For changed text, the check is full strength only for a valid
							// address. An unchanged non-empty address shows the verified icon
							// instead.
							val icon =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.checkbox_marked_circle_outline
                                )!!
                                    .mutate()
							// Dim the icon until the text is a valid e-mail address
							if (!Patterns.EMAIL_ADDRESS.matcher(text!!)
									.matches()
							) icon.alpha = (0.3f * 255).roundToInt()
							outMailLayout.setEndIconDrawable(icon)
						}
						updateButton()
					}
					// Writing the stored address last fires the listener above once, which sets
					// the icon and calls updateButton.
					setText(viewModel.email.value)
                }
            }
            R.layout.ui_right_profile_phone -> {
                val outPhoneLayout =
                    viewPager.findViewById<ProfileInputLayout>(R.id.phoneLayout)
                val phoneMode = viewModel.phoneMode.value
                // A null phoneMode is treated like a pending code: the prompt shows "---" and the
                // code input is shown instead of the number.
                if (phoneMode == null || phoneMode != 0L) {
					viewPager.findViewById<TextView>(R.id.phoneCodeText).text =
                        resources.getString(
                            R.string.profile_contacts_phone_code_text,
                            viewModel.phoneMode.value ?: "---"
                        )
                    outPhoneLayout.isVisible = false
                    viewPager.findViewById<ViewGroup>(R.id.phoneCodeLayout)
                        ?.isVisible = true
                } else {
					outPhoneLayout.isVisible = true
					viewPager.findViewById<ViewGroup>(R.id.phoneCodeLayout)
						?.isVisible = false
                }
                viewPager.findViewById<Button>(R.id.phoneCodeCancel).run {
                    setOnClickListener {
                        // Cancelling returns to number entry and clears the account's phone
                        // setting. The phoneMode observer then swaps the layouts back.
                        viewModel.phoneMode.value = 0L
                        Auth.currentAccount?.updatePhoneSetting(null)
                    }
                }
                viewPager.findViewById<EditText>(R.id.phoneCode).run {
					doOnTextChanged { _, _, _, _ ->
						viewModel.phoneError.value = null
						updateButton()
					}
                }
                val phone = viewPager.findViewById<EditText>(R.id.phone)
                // The formatter holds the field only weakly, so the watcher itself does not keep
                // the EditText alive.
                val weakPhone = WeakReference(phone)
                phone.addTextChangedListener(PhoneTextWatcher(weakPhone))
                // Clears the phone error on every change and strips formatting, so the comparison
                // with the stored digits works whether the listener sees raw or formatted text.
                phone.doOnTextChanged { text, _, _, _ ->
                    viewModel.phoneError.value = ""
                    // Digits only, formatting characters stripped
                    val actualPhone =
                        text?.toMutableList()
                            ?.apply { removeAll { !it.isDigit() } }
                            ?.joinToString(separator = "") ?: ""
                    // An unchanged empty number shows the dimmed check, and an unchanged non-empty
                    // one shows the verified icon.
                    if (actualPhone == viewModel.phone.value) {
                        if (actualPhone.isEmpty()) {
							val drawable = ContextCompat.getDrawable(
								phone.context,
								R.drawable.checkbox_marked_circle_outline
							)!!.mutate()
								.apply { alpha = (0.3f * 255).roundToInt() }
                            outPhoneLayout.setEndIconDrawable(drawable)
                        } else {
                            outPhoneLayout.setEndIconDrawable(R.drawable.ic_verified)
                        }
                    } else {
                        val drawable = ContextCompat.getDrawable(
                            phone.context,
                            R.drawable.checkbox_marked_circle_outline
                        )!!.mutate()
                        // A changed number is dimmed until it has 12 digits, the same length
                        // updateButton requires.
                        if (actualPhone.length < 12) drawable.alpha =
                            (0.3f * 255).roundToInt()
                        outPhoneLayout.setEndIconDrawable(drawable)
                    }
                    updateButton()
                }
                // Written last so the watcher formats the stored number and the listener above
                // sets the icon.
                phone.setText(viewModel.phone.value)
            }
            R.layout.ui_right_profile_birthday -> {
                viewPager.findViewById<EditText>(R.id.birthday).run {
                    setText(viewModel.birthday.value?.let {
                        SimpleDateFormat(
                            "dd MMM yyyy",
                            // English and Russian as is, any other language falls back to Ukrainian
                            Locale(
                                when (AppConfig.language ?: Locale.getDefault().language) {
                                    "en" -> "en"
                                    "ru" -> "ru"
                                    else -> "uk"
                                }
                            )
                        ).format(it)
                    } ?: "")
                    // Clicks get the date form from the fragment through reflection on a method
                    // named "selectDate". getDeclaredMethod only searches the fragment's own
                    // class, so that class must declare the method itself, or
                    // NoSuchMethodException is thrown.
                    setOnClickListener { view ->
						val clazz = fragment::class.java
						val bfl = clazz
							.getDeclaredMethod("selectDate")
							.apply {
								isAccessible = true
							}
                            .invoke(fragment) as BirthdayFormLayout<*>
                        bfl.showPicker(view as EditText)
                        updateButton()
                    }
                }
                // Clicks on the surrounding layout are forwarded to the birthday field, so either
                // one opens the picker.
                viewPager.findViewById<ProfileInputLayout>(R.id.birthdayLayout).run {
                    setOnClickListener {
                        viewPager.findViewById<EditText>(R.id.birthday)?.performClick()
                    }
                }
            }
            R.layout.ui_right_profile_password -> {
                // password.value must be non-null, because the !! throws otherwise. true means a
                // password already exists.
                viewPager.findViewById<ProfileInputLayout>(R.id.passwordLayout).hint = (
					resources.getString(
                        if (viewModel.password.value!!) R.string.profile_zaltato_pasword
                        else R.string.profile_zaltato_pasword_new
                    )
				)
                val password = viewPager.findViewById<EditText>(R.id.password)

                if (viewModel.password.value!!) {
                    // With an existing password, focusing the layout while the field is empty
                    // switches the input type to numbers.
                    viewPager.findViewById<ProfileInputLayout>(R.id.passwordLayout)
                        .onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                        if (hasFocus && password.text.toString()
                                .isEmpty()
                        ) password.inputType = InputType.TYPE_CLASS_NUMBER
                    }
                }
                // The mask is written only when the field is empty, so text typed before the page
                // was rebuilt is kept.
                if (password != null) {
                    // An existing password is shown as a placeholder
                    if (viewModel.password.value!! && password.text.toString().isEmpty()) {
                        password.setText("******")
                    }
                    password.doOnTextChanged { _, _, _, _ ->
                        updateButton()
                    }
                }
            }
        }
    }

	/**
	 * These private wrappers take the layout explicitly and only forward to the picker or handler
	 * on it.
	 */
	private fun onBirthdayClickFirst(layout: ProfileLayout, view: View) {
		layout.showBirthdayPicker()
	}

	private fun onBirthdayClickSecond(layout: ProfileLayout, view: View) {
		layout.showBirthdayPicker()
	}

	private fun onGenderClickFirst(layout: ProfileLayout, view: View) {
		layout.showGenderPicker()
	}

	private fun onGenderClickSecond(layout: ProfileLayout, view: View) {
		layout.showGenderPicker()
	}

	private fun onLocationClick(layout: ProfileLayout, view: View) {
		layout.onClickLocation()
	}

	// Hides the password mask while the field is being edited and restores it when left empty
	private fun onPasswordFocusChanged(text: EditText, view: View, hasFocus: Boolean) {
		if (hasFocus) {
			if (text.text.toString() == "******") {
				text.text.clear()
			}
		} else {
			if (text.text.isEmpty()) {
				text.setText("******")
			}
		}
	}

	/**
	 * The button and new state are ignored. The form is re-evaluated by reading the widgets again.
	 */
	private fun onCheckedChange(
		layout: ProfileLayout,
		button: CompoundButton, isChecked: Boolean
	) {
		layout.updateButton()
	}

	private fun onButtonClickFirst(layout: ProfileLayout, view: View) {
		layout.onClickButton(view.id)
	}

	private fun onButtonClickSecond(layout: ProfileLayout, view: View) {
		layout.onClickButton(view.id)
	}

	// The tabs' actions, handed here by the form's host (UiFragment): the bind buttons, the IP
	// check box and the location's end icon.
	override fun onActionClick(id: String, view: View, page: Int) = onButtonClickFirst(this, view)

	/**
	 * The new value is not used here. updateButton and onButtonClick read the check box itself.
	 */
	override fun onIpChecked(id: String, checked: Boolean, page: Int) = updateButton()

	/**
	 * The clicked view is ignored, and the location lookup starts from the permission check.
	 */
	override fun onEndIconClick(id: String, view: View, page: Int) = onLocationClick(this, view)

	/**
	 * Selects the matching tab, then starts the work that page needs. -1 is ignored.
	 */
	override fun onPageSelected(position: Int) {
		if (position == -1) return
		tabs.getTabAt(position)?.also {
			tabs.selectTab(it, true)
		}
		
		// On the first page, the yellow drawable's HSV brightness is animated from 0 to 1, with
		// the hue and saturation taken from HSL_YELLOW, using a decelerating curve.
		if (position == tabItems.indices.first) {
			val start = floatArrayOf(HSL_YELLOW[0], HSL_YELLOW[1], 0.0f)
			val end = floatArrayOf(HSL_YELLOW[0], HSL_YELLOW[1], 1.0f)
			
			RangeAnimation<Int>(getDuration(500), { animation ->
				drawableYellow.setColor(
					Color.HSVToColor(
						FloatArray(3) { index: Int ->
							animation.interpolate(start[index], end[index], animation.interpolate())
						})
				)
			}, Color.HSVToColor(drawableYellow.color.hsv().apply {
				this[2] = start[2]
			}), Color.HSVToColor(end)).apply {
				interpolator = DecelerateInterpolator()
			}.also { animation ->
				drawableYellow.color.hsv().apply {
					this[2] = start[2]
				}.also {
					drawableYellow.color = Color.HSVToColor(it)
				}
				onAnimationEnd(animation) {
					// The break readout is added only when the animation ends at its start value
					// and no watchers remain. On Oreo and later it is a Chronometer driven by the
					// model's tvBreak. On older versions the text of the existing stat view is
					// replaced.
					viewModel?.also { model ->
						if (animation.valueStart == animation.currentValue && !watchers.any()) {
							if (atLeastOreo) {
								val breakChronometer = Chronometer(context)
								onAnimation(breakChronometer, animation, 0.66f) {
									if (atLeastNougat) {
										breakChronometer.isCountDown = true
									}
									breakChronometer.format = "00:%s"
									
									// The base is set tvBreak's time ahead of the current elapsed
									// time and the chronometer is restarted on every update. On
									// Nougat and later it counts down.
									model.tvBreak.observe(breakChronometer) { value ->
										breakChronometer.base = SystemClock.elapsedRealtime() + value.time
										breakChronometer.start()
									}
									stat = addStat(0.5F, R.drawable.ic_block_24dp, breakChronometer)
									
									if (canFocus() && focusedChild == null) {
										requestFocus()
									}
								}
							} else {
								val message = StringBuilder(String.format("HMS_FORMAT", 0)).apply {
									// With no tvBreak value, the rest of this end handler is
									// skipped. Days are appended only when there are more than 0.
									val days = viewModel?.tvBreak?.value ?: return@onAnimationEnd
									if (days > 0) append(" " + String.format("DAYS_FORMAT", days))
								}.toString()
								onAnimation(
									stat?.findViewById<View>(0) ?: return@onAnimationEnd, animation, 0.66f
								) {
									(it as? TextView)?.text = message
								}
							}
							return@onAnimationEnd
						}
						if (watchers.any()) ticker?.destroy()
					}
				}
				animation.start()
			}
		} else if (position > 0) {
			tabItems[position].also {
				when (it.layout) {
					R.layout.ui_right_profile_phone_code -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u0412\u0435\u0440\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430")
						// A session less than 1200000 ms (20 minutes) old shows the countdown and
						// requests the code. An older session, or none at all, first asks for the
						// phone mode and refreshes the countdown whenever phoneMode changes.
						Auth.currentAccount?.session?.let { second ->
							val duration = second.second + 1200000 - System.currentTimeMillis()
							if (duration > 0) {
								updatePhoneCodeTime()
								model.getPhoneCode()
							} else {
								model.getPhoneMode(GetCallback(model) {
									model.phoneMode.observe(this) {
										updatePhoneCodeTime()
									}
								})
							}
						} ?: model.getPhoneMode(GetCallback(model) {
							model.phoneMode.observe(this) {
								updatePhoneCodeTime()
							}
						})
							.run()
					}
					R.layout.ui_right_profile_birthday -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u0414\u0435\u043d\u044c \u0440\u043e\u0436\u0434\u0435\u043d\u043d\u044f")
						// The birthdate request's callback loads achievements for section
						// "profile", category "UserBirthdateComplete". The poster refreshes when
						// the transition ends.
						model.getUserInfo(
							GetTransition(
								ProfileModel.UserRequest.birthdate, GetCallback(model) {
									model.getAchieves {}.apply {
										addKey("section", "profile")
										addKey("category", "UserBirthdateComplete")
									}.run()
								}, false
							) {
								updatePoster()
							}
						)
					}
					R.layout.ui_right_profile_gender -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u0421\u0442\u0430\u0442\u044c")
						model.getUserInfo(
							GetTransition(
								ProfileModel.UserRequest.gender, GetCallback(model) {
									model.getAchieves {}.apply {
										addKey("section", "profile")
										addKey("category", "UserGenderComplete")
									}.run()
								}, false
							) {
								updatePoster()
							}
						)
					}
					R.layout.ui_right_profile_location -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u041c\u0456\u0441\u0442\u043e", true)
						model.getUserInfo(
							GetTransition(
								ProfileModel.UserRequest.geo, GetCallback(model) {
									model.getAchieves {}.apply {
										addKey("section", "/profile")
										addKey("category", "UserGeoComplete")
									}.run()
								}, false
							) {
								// Remembered before any reload: if this layout was not visible,
								// the page is reselected afterwards.
								val schedule = View.VISIBLE != visibility
								// With home signed in, only the poster refreshes. Otherwise the
								// geo info and its achievement are requested again before the
								// poster refreshes.
								if (true == home?.isSignIn) {
									updatePoster()
								} else {
									model.getUserInfo(
										GetTransition(
											ProfileModel.UserRequest.geo, GetCallback(model) {
												model.getAchieves {}.apply {
													addKey("section", "/profile")
													addKey("category", "UserGeoComplete")
												}.run()
											}, false
										) {
											updatePoster()
										}
									).run()
								}
								if (schedule) {
									// Stepping one page back and then returning to position makes
									// the pager select the page again, after the current layout
									// pass.
									viewPager.post {
										viewPager.currentItem = viewPager.currentItem - 1
										viewPager.currentItem = position
									}
								}
							}
						)
					}
					// Same pattern as the birthday branch, for the e-mail request and the
					// "UserEmailComplete" achievement.
					R.layout.ui_right_profile_mail -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u0415\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u0430 \u0430\u0434\u0440\u0435\u0441\u0430")
						model.getUserInfo(
							GetTransition(
								ProfileModel.UserRequest.email, GetCallback(model) {
									model.getAchieves {}.apply {
										addKey("section", "profile")
										addKey("category", "UserEmailComplete")
									}.run()
								}, false
							) {
								updatePoster()
							}
						)
					}
					R.layout.ui_right_profile_phone -> viewModel?.also { model ->
						StatManager.sendStatEvent(context, "\u0412\u0435\u0440\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430")
						model.getUserInfo(
							GetTransition(
								ProfileModel.UserRequest.phone, GetCallback(model) {
									model.getAchieves {}.apply {
										addKey("section", "profile")
										addKey("category", "UserPhoneComplete")
									}.run()
								}, false
							) {
								updatePoster()
							}
						)
					}
					else -> Unit
				}
			}
		}
	}

	/**
	 * Consumes the double tap only while the location field's layout has focus and the model's
	 * toggleLocation returns true.
	 */
	override fun onDoubleTapEvent(e: MotionEvent): Boolean =
		focusedLayout?.id == R.id.location && viewModel?.toggleLocation() ?: false

	fun updatePhoneCodeTime() {
		// Does nothing without an account session. The session's second element is a start time in
		// milliseconds.
		Auth.currentAccount?.session?.also { session ->
			// the phone code stays usable for 20 minutes from the session timestamp
			val duration = session.second + 1200000 - System.currentTimeMillis()
			// Example: a session started 5 minutes ago leaves 1200000 − 300000 = 900000 ms, shown
			// as "15:00" through formatElapsedTime(900).
			if (duration > 0) {
				
				viewPager.findViewById<ProfileInputLayout?>(R.id.phoneCodeInputLayout)
					?.also {
						it.info = (
							resources.getString(
								R.string.profile_contacts_phone_code_left,
								DateUtils.formatElapsedTime(duration / 1000)
							)
						)
					}
				
				// refresh the countdown once a second
				if (timer == null) {
					// Created once and then reused: the task fires immediately and every 1000 ms
					// after that, and each run calls this method again to redraw the remaining
					// time.
					timer = Timer("ChannelListTimer").apply {
						timerTask = object : TimerTask() {
							override fun run() {
								// TimerTask.run executes on the Timer's background thread, so the
								// update is posted to the view's UI thread before it touches any
								// view.
								post {
									updatePhoneCodeTime()
								}
							}
						}.also {
							schedule(it, 0, 1000)
						}
					}
				}
				
			} else {
				// Once time is up, the ticking stops, the session is dropped and phoneMode returns
				// to 0, which brings back number entry.
				stopTimer()
				Auth.currentAccount?.session = null
				
				viewModel.phoneMode.value = 0L
				
			}
		}
	}

	/**
	 * Chooses the poster for the open page. Pages without their own poster show a matching
	 * achievement. Nothing happens while tabItems does not cover the current index.
	 */
	private fun updatePoster() {
		if (viewPager.currentItem !in tabItems.indices) return
		
		when (tabItems[viewPager.currentItem].layout) {
			R.layout.ui_right_profile_password -> {
				(poster as PosterView).setPoster(
					if (viewModel.password.value == true) {
						LogoPoster(context, R.drawable.ic_rc_ualogo, "", false)
					} else {
						LogoPoster(context, R.drawable.ic_rc_ualogo_, "", true)
					}
				)
			}
			R.layout.ui_right_profile_name -> {
				(poster as PosterView).setPoster(AvatarPoster(context,
					viewModel.avatar.value)
				)
			}
			R.layout.ui_right_profile_facebook -> {
				if (viewModel.facebook.value == null) {
					(poster as PosterView).setPoster(
						LogoPoster(
							context, R.drawable.facebook, "", true
						)
					)
				} else {
					(poster as PosterView).setPoster(NamePoster(context,
						viewModel.facebook.value!!.img)
					)
				}
			}
			R.layout.ui_right_profile_google -> {
				if (viewModel.google.value == null) {
					(poster as PosterView).setPoster(
						LogoPoster(
							context, R.drawable.google_logo_color, "", false
						)
					)
				} else {
					(poster as PosterView).setPoster(NamePoster(context,
						viewModel.google.value!!.img)
					)
				}
			}
			R.layout.ui_right_profile_zaltato -> {
				(poster as PosterView).setPoster(LogoPoster(
					context, R.drawable.ic_lanetua, viewModel.login.value!!, true)
				)
			}
			else -> {
				when (tabItems[viewPager.currentItem].layout) {
					R.layout.ui_right_profile_birthday -> {
						// Each field page looks up its own completion achievement by code. When
						// there is none, the poster keeps what it showed before.
						viewModel.achieves.find { it.code == "UserBirthdateComplete" }
					}
					R.layout.ui_right_profile_gender -> {
						viewModel.achieves.find { it.code == "UserGenderComplete" }
					}
					R.layout.ui_right_profile_location -> {
						viewModel.achieves.find { it.code == "UserGeoComplete" }
					}
					R.layout.ui_right_profile_mail -> {
						viewModel.achieves.find { it.code == "UserEmailComplete" }
					}
					R.layout.ui_right_profile_phone -> {
						viewModel.achieves.find { it.code == "UserPhoneComplete" }
					}
					else -> {
						// Other pages show the achievement with the smallest sequence, ignoring
						// the e-mail and phone ones. An empty list leaves the poster unchanged.
						viewModel.achieves.run {
							filterNot { 
								it.code == "UserEmailComplete" || it.code == "UserPhoneComplete"
							}.minWithOrNull(compareBy { it.sequence })
						}
					}
				}?.also {
					(poster as PosterView).setAchieve(
						PosterView.Achievement(
							it.category,
							it.code,
							it.reached,
							it.title,
							it.description,
							it.reward.money,
							it.reward.bonus
						)
					)
				}
			}
		}
	}

	/**
	 * Filled tabs use colorMain at full strength when selected and dimmed otherwise. Unfilled tabs
	 * use themeAccent when selected and colorAccent otherwise, which makes missing fields stand
	 * out.
	 */
	private fun updateTint(index: Int, tab: TabLayout.Tab, selected: Boolean) {
		tab.icon?.also { icon ->
			val checked = getState(index)
			if (checked) {
				(if (selected) {
					TypedValue()
						.also {
							context.theme.resolveAttribute(R.attr.colorMain, it, true)
						}.data
				} else {
					// Example: colorMain with alpha 255 becomes alpha (255 × 0.7).toInt() = 178,
					// with red, green and blue unchanged.
					TypedValue()
						.also {
							context.theme.resolveAttribute(
								R.attr.colorMain, it, true
							)
						}.data.let { color ->
							// colorMain at 70% opacity
							Color.argb(
								(Color.alpha(color) * 0.7f).toInt(),
								Color.red(color),
								Color.green(color),
								Color.blue(color)
							)
						}
				})?.also {
					icon.setTint(it)
				} ?: icon.setTintList(null)
			} else {
				TypedValue().also {
					context.theme.resolveAttribute(
						if (selected) R.attr.themeAccent else R.attr.colorAccent, it, true
					)
				}.data?.also {
					icon.setTint(it)
				} ?: icon.setTintList(null)
				
			}
		}
	}

	/**
	 * Sets the D-pad routes between the poster, the floating buttons and the tab strip. A
	 * direction that is not handled here falls through to the default search, and a result inside
	 * the tab strip is redirected to the selected tab.
	 */
	override fun focusSearch(focused: View, direction: Int): View? {
		when {
			focused == poster -> when (direction) {
				View.FOCUS_LEFT -> return if (fab.isFocusable) fab else null
				// Up from the poster goes to the stat view when one exists. Otherwise the default
				// search decides.
				View.FOCUS_UP -> stat?.also { return it }
			}
			focused is FloatingActionButton -> when {
				focused.tag == "PROFILE" -> when (direction) {
					View.FOCUS_UP -> return if (fab.isFocusable) fab else null
					View.FOCUS_RIGHT -> return if (poster.isFocusable) poster else null
					View.FOCUS_DOWN -> {
						return tabs.getTabAt(viewPager.currentItem)?.view
					}
				}
				focused.tag == "REMOVE" -> when (direction) {
					View.FOCUS_UP -> return if (fab.isFocusable) fab else null
					View.FOCUS_RIGHT -> return if (poster.isFocusable) poster else null
					View.FOCUS_DOWN -> {
						return tabs.getTabAt(viewPager.currentItem)?.view
					}
				}
				// From a button tagged "EXIT", down goes to the account button when there is one,
				// or, without it, to the tab of the current page.
				focused.tag == "EXIT" -> when (direction) {
					View.FOCUS_UP, View.FOCUS_RIGHT -> return if (poster.isFocusable) poster else null
					View.FOCUS_DOWN -> {
						fabAccountProfile?.also { return if (it.isFocusable) it else null }
						return tabs.getTabAt(viewPager.currentItem)?.view
					}
				}
			}
		}
		// focus entering the tab strip always lands on the selected tab
		return when (val view = super.focusSearch(focused, direction)) {
			is TabLayout.TabView -> {
				// If the selected tab's view is missing or not focusable, null is returned and
				// focus stays where it is.
				tabs.getTabAt(tabs.selectedTabPosition)?.view.takeIf {
					it?.isFocusable == true
				}
			}
			else -> view
		}
	}

	override val control: View? get() {
		// The current page is found as the pager child whose tag equals viewPager.currentItem, and
		// its first direct ProfileInputLayout child is returned.
		return viewPager.findViewWithTag<View>(viewPager.currentItem)?.let { container ->
			container as? ViewGroup
		}?.children?.find { it is ProfileInputLayout
		}
	}

	/**
	 * Entry point for the form's data. viewPager and tabs must be bound first, because every
	 * observer and handler below uses them.
	 */
	@SuppressLint("CutPasteId")
	override fun getData(postFunction: () -> Unit) {
		viewPager = findViewById(R.id.viewPager)
		tabs = findViewById(R.id.tabs)

		formView.onFocusSearch = onFocusSearch@{ requestedFocus, direction ->
			(requestedFocus to direction).let { (focus, dir) ->
				when {
					focus is TabLayout.TabView && dir == View.FOCUS_UP -> {
						// Up from a tab goes to the poster when it can take focus. Otherwise it
						// goes to the last EditText inside the page's first input layout, or to
						// that layout when it has no EditText.
						if (poster.isFocusable) poster else {
							// Last edit field of the first input on the current page, or the input itself
							return@onFocusSearch (viewPager.findViewWithTag<View>(viewPager.currentItem) as? ViewGroup)?.let {
								it.children.firstOrNull { it is ProfileInputLayout }?.let { input ->
									(input as ViewGroup).children.lastOrNull { it is EditText } ?: input
								}
							}
						}
					}
					focus == poster && dir == View.FOCUS_DOWN -> {
						null
					}
					// Down from the save button focuses the current page's first input layout.
					focus is FormButton && dir == View.FOCUS_DOWN -> {
						(viewPager.findViewWithTag<View>(viewPager.currentItem) as? ViewGroup)?.let {
							it.children.firstOrNull { it is ProfileInputLayout }?.apply { requestFocus() }
						}
					}
					else -> null
				}
			}
		}

		viewModel.apply {
			// Each model field is pushed to the current page view, found by its tag, except the
			// avatar, which goes to the poster.
			avatar observe { it.getCardData(poster) }
			firstName observe { it.getTextData(viewPager.findViewWithTag<View>(viewPager.currentItem), this) }
			lastName observe { it.getCardData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			email observe { it.getChoiceData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			phone observe { it.getStateData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			phoneMode observe { it.getCardData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			phoneError observe { it.setTextError(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			location observe { it.getCardData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			birthday observe { it.getChoiceData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			gender observe { it.getStateData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			password observe { it.setTextData(viewPager.findViewWithTag<View>(viewPager.currentItem), this) }
			ipEnter observe { it.getCardData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			google observe { it.getChoiceData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			facebook observe { it.getStateData(viewPager.findViewWithTag<View>(viewPager.currentItem)) }
			// ready is what drives onDataLoaded, so the tabs and postFunction wait until the model
			// has loaded.
			ready observe ready@{
				onDataLoaded(postFunction, it)
			}
		}
	}

	/**
	 * Down from the poster lands on the tab of the current page.
	 */
	override fun getFocusPosterDown() = tabs.getTabAt(viewPager.currentItem)?.view

	/**
	 * The StatTracker is created once and reused. Each call rebuilds its items from the model's
	 * current achievements.
	 */
	override fun getStatView(): View? {
		if (stat == null) stat = StatTracker(context)
		stat!!.apply {
			adapter.apply {
				val models = viewModel.achieves
				val alist = mutableListOf<ProfileModel.Achieve>()

				for (item in models) {
					// An achievement is kept only if it has a non-zero reached time and its
					// progress is not 1 or 2. For example, reached 0 is dropped whatever its
					// progress, and progress 3 with a reached time is kept.
					if ((item.reached != 0 && item.progress !in 1..2)) alist.add(item) else continue
				}

				val array = alist.map { model ->
					StatAdapter.StatItem(
												model.category,
												model.code,
												model.reached,
												model.title.uppercase(Locale.getDefault()),
												model.description,
												model.progress,
												model.reward.money,
												model.reward.bonus
										)
				}.toTypedArray()
				val result = array.toMutableList()
				// Sorting is skipped for zero or one item, which are already in order.
				if (result.size > 1) result.sortWith(StatComparator())

				val cal = Calendar.getInstance()
				var oldMonth = cal.get(Calendar.MONTH)
				var oldYear = cal.get(Calendar.YEAR)

				// Each item's reached is in seconds, so it is scaled to milliseconds as a Long to
				// avoid Int overflow (1_700_000_000 becomes 1_700_000_000_000). newMonth is true
				// when the month or year differs from the previous item's, and the first item is
				// compared with the current month and year.
				for (a in result) {
					cal.timeInMillis = a.reached * 1000L
					val month = cal.get(Calendar.MONTH)
					val year = cal.get(Calendar.YEAR)
					a.newMonth = year != oldYear || month != oldMonth

					oldMonth = month
					oldYear = year
				}

				items = result.toTypedArray()
				// The adapter is only told to redraw when its notifyEnabled flag is on. Otherwise
				// the new items wait for showStat.
				if (notifyEnabled) notifyDataSetChanged()
			}
		}

		return stat
	}

	/**
	 * 2001 carries the picked avatar, 2002 carries the Google sign-in result, and any other code
	 * is forwarded to the Facebook callback manager if it is a Facebook request code.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
			// Picked avatar image
			2001 -> {
				// A result without a data Uri, such as a cancelled chooser, is ignored.
				data?.takeIf { it.data != null }?.let { setProfileAvatar(it.data!!) }
			}
			2002 -> {
				// The Google result is handled in a coroutine, with the result code and intent
				// passed on unchanged.
				scope.launch { activityResultCoroutine(resultCode, data, this@ProfileLayout) }
			}
			else -> {
				when {
					FacebookSdk.isFacebookRequestCode(requestCode) -> {
						fbCallback?.onActivityResult(requestCode, resultCode, data)
					}
				}
			}
		}
	}

    /**
     * Saves the current page's field. While the request runs the save button is disabled, and
     * afterwards updateButton re-enables it if the fields still differ.
     */
    override fun onButtonClick() {
        // An activated button means a save is already under way, so the click is ignored.
        if (formButton.isActivated) return

        scope.launch {
            formButton.isEnabled = false

            val request = Auth.createRequest()
            // Because ?: binds tighter than ==, the whole language chain is compared: "en" and
            // "ru" are kept, and anything else becomes "uk", the same rule used when the birthday
            // was formatted.
            val language = if(AppConfig.language ?: Locale.getDefault().language ?: "uk"  == "en") "en" else if(AppConfig.language ?: Locale.getDefault().language ?: "uk"  == "ru") "ru" else "uk"

            try {
            when(tabItems[viewPager.currentItem].layout) {
                R.layout.ui_right_profile_name -> {
                    val name = viewPager.findViewById<EditText>(R.id.name).text.toString()
                    val surname = viewPager.findViewById<EditText>(R.id.surname).text.toString()
                    // middleName must be non-null, because the !! throws otherwise, and that
                    // exception ends up in the toast below.
                    val middleName = viewModel.middleName.value!!

                    // The names are sent as surname, then first name, then middle name.
                    request.call("myProfileManager", "changeMyRealName", arrayOf(surname, name, middleName))

                    val result = withContext(Dispatchers.IO) {
                        // The throwing handler's exception is caught below and shown in a toast,
                        // and updateButton() and onSave still run.
                        request.response.getSafeString().parseResponse<BooleanDuo, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    // The model is only updated when both result.a and result.b[0].b are true. The
                    // two failing branches show different toasts.
                    if(result.a) {
                        if(result.b[0].b) {
                            viewModel.firstName.value = name
                            viewModel.lastName.value = surname
                        } else {
                            Toast.makeText(context, "Error save Name: " + result.b[0].a, Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "Error save Name: " + result.c, Toast.LENGTH_LONG).show()
                    }
                }
                R.layout.ui_right_profile_gender -> {
                    // The gender code is taken from the field text: the male label gives 0, and
                    // anything else gives 1.
                    val value = if (!resources.getString(R.string.gender_m).equals(viewPager.findViewById<EditText>(R.id.gender).text.toString())) 1 else 0
                    request.call("myProfileManager", "setMyGenderCode1", arrayOf(value))

                    val result = withContext(Dispatchers.IO) {
                        request.response.getSafeString().parseResponse<BooleanDuo, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    if(result.a) {
                        if (result.b[0].b) {
                            viewModel.gender.value = value
                        } else {
                            Toast.makeText(context, "Error: ${result.b[0]}", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "Error save: ${result.c}", Toast.LENGTH_LONG).show()
                    }
                }
                R.layout.ui_right_profile_birthday -> {
                    val time = viewPager.findViewById<EditText>(R.id.birthday)
                    val df = SimpleDateFormat("dd MMM yyyy", Locale(language))
                    // An unparseable date throws ParseException, and a null parse result fails the
                    // !!. Either one is caught and shown in the toast below.
                    val date = df.parse(time.text.toString())!!
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = date.time

                    val params = JSONObject().apply {
                        put("year", calendar.get(Calendar.YEAR))
                        // Calendar months start at 0, so January is sent as 1 and December as 12.
                        put("month", calendar.get(Calendar.MONTH) + 1)
                        put("day", calendar.get(Calendar.DAY_OF_MONTH))
                    }

                    request.call("myProfileManager", "setMyBirthday", arrayOf(params))

                    val result = withContext(Dispatchers.IO) {
                        request.response.getSafeString().parseResponse<BooleanDuo, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    if(result.a) {
                        if(result.b[0].b) {
                            viewModel.birthday.value = date.time
                        } else {
                            Toast.makeText(context, "Error Birthday: " + result.b[0], Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "Error save Birthday: " + result.c, Toast.LENGTH_LONG).show()
                    }
                }
                R.layout.ui_right_profile_mail -> {
                    val email = viewPager.findViewById<EditText>(R.id.mail).text.toString()

                    // Sends a confirmation request for the new address. On success the address is
                    // stored in the model at once and a toast reports that a confirmation was
                    // sent.
                    request.call("verificationService", "sendEmailConfirmationRequest", arrayOf(email))

                    val result = withContext(Dispatchers.IO) {
                        request.response.getSafeString().parseResponse<BooleanDuo, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    if(result.a) {
                        if(result.b[0].b) {
                            viewModel.email.value = email
                            Toast.makeText(context, R.string.profile_contacts_mail_confirmation, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, "Error e-Mail: " + result.b[0], Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "Error save Email: " + result.c, Toast.LENGTH_LONG).show()
                    }
                }
                R.layout.ui_right_profile_phone -> {
                    // Step one (phoneMode 0): check that the number is free, send the SMS, then
                    // store the number in phoneMode, which switches the page to code entry.
                    if(viewModel.phoneMode.value == 0L) {
                        val phone = viewPager.findViewById<EditText>(R.id.phone).text?.filter { it.isDigit() }?.toString() ?: ""

                        request.call("phoneManager", "isPhoneNumberAvailable", arrayOf(phone))

                        val result = withContext(Dispatchers.IO) {
                            request.response.getSafeString().parseResponse<StringDuo, BaseResponse> {
                                throw RuntimeException("ERROR: " + it.errorInfo[3])
                            }
                        }

                        if(result.a) {
                            if(result.b[0].a == "true") {
                                // The SMS language is "ru" for Russian and "ua" for any other
                                // language.
                                val lang =  when (AppConfig.language ?: Locale.getDefault().language ?: "uk") {
                                    "ru" -> "ru"
                                    else -> "ua"
                                }

                                val data = withContext(Dispatchers.IO) {
                                    BaseResponse(sendSmsCodeCoroutine(phone, Ref.ObjectRef<String>().also { it.element = lang }))
                                }

                                if(data.a) {
                                    // The number and the send time are saved with the account
                                    // before the switch. For example, "380671234567" becomes
                                    // phoneMode 380671234567L.
                                    Auth.setUserData(Auth.currentAccount!!, "phone_code_phone", phone)
                                    Auth.setUserData(Auth.currentAccount!!, "phone_code_time", System.currentTimeMillis().toString())
                                    viewModel.phoneMode.value = phone.toLong()
                                } else {
                                    Toast.makeText(context, "Error Send SMS: " + data.c, Toast.LENGTH_LONG).show()
                                }
                            } else {
                                viewModel.phoneError.value = resources.getString(R.string.profile_contacts_phone_exists)
                            }
                        } else {
                            Toast.makeText(context, "Error Check Phone: " + result.c, Toast.LENGTH_LONG).show()
                        }

                    } else {
                        // Step two: the pending number from phoneMode is sent with the typed code.
                        val code = viewPager.findViewById<EditText>(R.id.phoneCode).text.toString()
                        val mode = viewModel.phoneMode.value!!.toString()

                        request.call("phoneManager", "confirmPhoneNumberChange", arrayOf(mode, code))

                        val result = withContext(Dispatchers.IO) {
                            request.response.getSafeString().parseResponse<BooleanResponse, BaseResponse> {
                                throw RuntimeException("ERROR: " + it.errorInfo[3])
                            }
                        }

                        if(result.a) {
                            App.sendEvent("profile", "phone", "confirm")
                            // On success the pending number becomes the stored phone, phoneMode
                            // returns to 0 and the account is refreshed.
                            viewModel.phone.value = mode
                            viewModel.phoneMode.value = 0L

                            Auth.currentAccount?.refresh(null)
                        } else if(result.c.contains("3324")) {
                            // A failure whose text contains 3324 is shown as the code error under
                            // the input instead of a toast.
                            viewModel.phoneError.value = resources.getString(R.string.profile_contacts_phone_code_error)
                        } else {
                            Toast.makeText(context, "Error Confirm Phone: " + result.c, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                R.layout.ui_right_profile_password -> {
                    val title = resources.getString(R.string.profile_pasword_title)
                    val message = resources.getString(R.string.profile_pasword_message)
                    val action = resources.getString(R.string.profile_pasword_button)

                    // No request is sent here. request is handed to the dialog's launcher, and
                    // updateButton() and onSave still run right after the dialog is shown.
                    showConfirmDialog(title, message, action, ButtonClickLauncher(this@ProfileLayout, request))
                }
                R.layout.ui_right_profile_zaltato -> {
                    val ip = viewPager.findViewById<CheckBox>(R.id.ip).isChecked

                    // Enabling or disabling IP entry is chosen by the check box, with no
                    // arguments.
                    request.call("myProfileManager", if (ip) "enableIpEnter" else "disableIpEnter", null)

                    val result = withContext(Dispatchers.IO) {
                        request.response.getSafeString().parseResponse<BooleanResponse, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    if(result.a) {
                        viewModel.ipEnter.value = ip
                    } else {
                        Toast.makeText(context, "Error save Ip-Enter: " + result.c, Toast.LENGTH_LONG).show()
                    }
                }
                R.layout.ui_right_profile_location -> {
                    val location = viewPager.findViewById<EditText>(R.id.location).text.toString()

                    request.call("myProfileManager", "setMyLocation", arrayOf(location))

                    val result = withContext(Dispatchers.IO) {
                        // On success the typed text becomes the stored location. On failure the
                        // model keeps the old value.
                        request.response.getSafeString().parseResponse<StringResponse, BaseResponse> {
                            throw RuntimeException("ERROR: " + it.errorInfo[3])
                        }
                    }

                    if(result.a) {
                        viewModel.location.value = location
                    } else {
                        Toast.makeText(context, "Error save Location: " + result.c, Toast.LENGTH_LONG).show()
                    }
                }
            }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine can still be cancelled. The general
                // catch below would otherwise swallow it and show a toast.
                throw e
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: e.toString(), Toast.LENGTH_LONG).show()
            }

            // This runs after every branch, including failures that were only toasted. onSave is
            // invoked in those cases too.
            updateButton()

            // onSave is optional and is skipped when null.
            viewModel.onSave?.invoke()
        }
    }

    /**
     * Closes the dialog and stops the countdown timer, so its task no longer posts updates to a
     * detached view. The tabs check is needed because getData may never have bound them.
     */
    override fun onDetachedFromWindow() {
        dialog?.dismiss()
        stopTimer()
        if (::tabs.isInitialized) {
            tabs.clearOnTabSelectedListeners()
        }

        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    /**
     * Marks the adapter as shown once, and redraws only if it already has items.
     */
    override fun showStat() {
        stat?.adapter?.let {adapter ->
            if (!adapter.shown) {
                adapter.shown = true

                if (adapter.items.isNotEmpty()) {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Drops the tracker. The next getStatView call creates a new one.
     */
    override fun removeStat() {
        stat = null
    }

    override fun setDescription() {
        formView.findViewById<TextView>(R.id.formDescriptionTitle).setText(R.string.profile_description_title)
        formView.findViewById<TextView>(R.id.formDescriptionText).setText(R.string.profile_description_text)
    }

    /**
     * On the name page, a poster click moves focus into the pager after 150 ms. Out-of-range pages
     * are ignored, and other pages use the base behaviour.
     */
    override fun onPosterClick() {
        val tabCount = tabItems.size
        val currentItem = viewPager.currentItem

        if (currentItem < 0 || currentItem >= tabCount) {
            return
        }

        val layout = tabItems[viewPager.currentItem].layout

        if (layout == R.layout.ui_right_profile_name) {
            postDelayed({ viewPager.requestFocus() }, 150)
        } else {
            super.onPosterClick()
        }
    }

    /**
     * Selection changes are ignored by this form.
     */
    override fun onChangeSelectedData(data: Any, selected: Boolean) {
    }

    /**
     * Keeps the floating buttons beside the sliding form: the main button sits its own width plus
     * 16 dp left of the form's visible left edge, 16 dp below its top, and fades with
     * openFraction.
     */
    override fun updateTranslations() {
        super.updateTranslations()

        val density = resources.displayMetrics.density
        val px16 = 16 * density

        fab.alpha = openFraction
        // Example: at density 2.0, px16 is 32 px, so a 112 px wide button sits 144 px left of the
        // form's edge.
        fab.x = formView.translationX + formView.left - fab.measuredWidth - px16
        fab.y = formView.y + px16

        fabAccountProfile?.let {
            it.alpha = fab.alpha
            it.x = fab.x
            // The account button shares the main button's x and alpha and sits one button height
            // plus 16 dp lower.
            it.y = fab.y + it.measuredHeight + px16
        }
    }

    /**
     * Keeps only digits in the field and formats them as "+38 (xxx) xxx-xx-xx",
     * restoring the cursor position after each edit.
     */
    inner class PhoneTextWatcher(
        val editTextRef: WeakReference<EditText>
    ) : TextWatcher {
        /**
         * formatting blocks re-entry while the watcher rewrites the text. The other fields carry
         * the cursor position and text recorded by beforeTextChanged into afterTextChanged.
         */
        var formatting: Boolean = false
        var skipNextReset: Boolean = false
        var previousSelection: Int = 0
        var previousText: String = ""

        /**
         * Strips all non-digits in place, then either resets, keeps the bare digits or rebuilds
         * the "+38 (xxx) xxx-xx-xx" layout, and finally moves the cursor back to the matching
         * place.
         */
        override fun afterTextChanged(text: Editable) {
            if (formatting) {
                return
            }

            formatting = true
            val oldSelection = previousSelection
            val oldText = previousText
            val newText = text.toString()
            val sb = StringBuilder()
            var i = 0
            var pos = 0
            var next = 0

            while (i < text.length) {
                // Only i is advanced on a digit, because a delete shifts the next character into
                // the same index.
                if (!Character.isDigit(text[i])) {
                    text.delete(i, i + 1)
                } else {
                    i++
                }
            }

            val tempText = text.toString()
            val tempLength = tempText.length

            // Fewer than 3 digits always resets the field to "+38". For example, typing "3" leaves
            // "+38".
            if (tempLength < 3) {
                text.clear()
                text.append("+38")
            } else if (tempLength == 0 || tempLength > 10 && !tempText.startsWith("38") || tempLength > 12) {
                text.clear()
                text.append(tempText)
            } else if (tempText == "1" && skipNextReset) {
                text.clear()
                skipNextReset = false
            } else {
                // Trace for "380671234567": "+38 ", then "(0", "6", "7) ", then "123-", "45-", and
                // the rest "67", giving "+38 (067) 123-45-67". For "380" the result stops at "+38
                // (0".
                if (tempText.startsWith("38")) {
                    i = 2
                    sb.append("+38 ")
                } else {
                    i = 0
                }

                if (tempLength - i > 0) {
                    next = i + 1
                    sb.append(StringBuilder().append('(').append(tempText.substring(i, next)).toString())
                } else {
                    next = i
                }

                if (tempLength - next > 0) {
                    pos = next + 1
                    sb.append(tempText.substring(next, pos))
                } else {
                    pos = next
                }

                if (tempLength - pos > 0) {
                    next = pos + 1
                    // The ") " is added only when more digits follow, so "+38 (067" keeps its
                    // bracket open while the user is still typing.
                    sb.append(StringBuilder().append(tempText.substring(pos, next)).append(if (tempLength - pos > 1) ") " else "").toString())
                    pos = next
                }

                if (tempLength - pos > 3) {
                    next = pos + 3
                    sb.append(StringBuilder().append(tempText.substring(pos, next)).append('-').toString())
                    pos = next

                    if (tempLength - pos > 2) {
                        next = pos + 2
                        sb.append(StringBuilder().append(tempText.substring(pos, next)).append('-').toString())
                        pos = next
                    }
                }

                if (tempLength > pos) {
                    sb.append(tempText.substring(pos))
                }

                text.clear()
                text.append(sb.toString())
            }

            val formattedText = text.toString()
            val cursor: Int

            // When the text grows, the cursor keeps its distance from the end. For example, with
            // oldText "+38 (06", start 7 and the new text "+38 (067", it lands at 8 - (7 - 7) = 8.
            if (newText.length > oldText.length) {
                val abs = formattedText.length - (oldText.length - oldSelection)
                val textView = editTextRef.get()

                if (textView != null) {
                    textView.setSelection( if (abs < 0) 0 else abs)
                }
            } else {
                // When the text shrinks, the same distance-from-end rule is used, and the cursor
                // moves one further left if it would sit just after a formatting character. A
                // negative position is clamped to 0.
                cursor = formattedText.length - (newText.length - oldSelection)
                val adjustedCursor = if (cursor <= 0 || Character.isDigit(formattedText.toCharArray()[cursor - 1])) {
                    cursor
                } else {
                    cursor - 1
                }

                val textView = editTextRef.get()

                if (textView != null) {
                    textView.setSelection(if (adjustedCursor < 0) 0 else adjustedCursor)
                }
            }

            formatting = false
        }

        /**
         * Records where the edit starts and the text before it for afterTextChanged. A deletion
         * while the text is exactly "+ " sets skipNextReset.
         */
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            if (after == 0 && text.toString() == "+ ") {
                skipNextReset = true
            }

            previousSelection = start
            previousText = text.toString()
        }

        /**
         * Not needed, because all formatting happens in afterTextChanged.
         */
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }
}
