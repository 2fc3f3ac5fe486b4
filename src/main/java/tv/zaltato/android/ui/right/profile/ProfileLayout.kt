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
import base.BaseFormLayout
import base.Poster
import widget.LogoPoster
import widget.NamePoster
import widget.ProfileClickListener
import widget.ProfileFab
import widget.PosterView
import social.FbCallback
import stats.StatTracker
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth
import config.AppConfig

@Keep
class ProfileLayout(context: Context) : BaseFormLayout<ProfileModel>(context) {

    companion object {
        const val PASS = "******"
    }

    data class TabItem(val icon: Int, val layout: Int, val text: Int = -1)
    override val dataResource: Int = R.layout.ui_right_profile_v2
    override val viewModelClass = ProfileModel::class.java

    private lateinit var stat: StatTracker
    override var poster: Poster = PosterView(context)
    override lateinit var viewPager: ViewPager
    override var tabItems = arrayOf<TabItem>()
    override val fab = ProfileFab(context).apply {
        this.tag = "EXIT"
        this.setImageResource(R.drawable.ic_exit_to_app)
        this.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        this.compatElevation = 3.0f
        this.setOnClickListener { Auth.logout() }
    }
    /**
     * Set once in init, and null when the second button is not created.
     */
    override val fabAccountProfile: FloatingActionButton?

    init {
        initialize()
        // Lets children such as the elevated buttons draw outside this layout's bounds.
        setClipChildren(false)
        addView(fab, 0)
        // A missing account or accounts list counts as 0. The second button is added only when
        // there are at least two accounts.
        val hasProfiles = (Auth.currentAccount?.accounts?.size ?: 0) > 1
        if ((Auth.currentAccount?.accounts?.size ?: 0) > 1) {
            val accountFab = ProfileFab(context).apply {
                this.tag = if (hasProfiles) "PROFILE" else "REMOVE"
                this.setImageResource(if (hasProfiles) R.drawable.profile_change else R.drawable.baseline_person_off_24)
                this.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                this.compatElevation = 3.0f
                this.setOnClickListener(ProfileClickListener(hasProfiles, this@ProfileLayout, 0))
            }
            fabAccountProfile = accountFab
            // Index 0 puts this button ahead of the exit button in child order, so it is drawn
            // beneath it.
            addView(accountFab, 0)
        } else {
            fabAccountProfile = null
        }
    }


    private lateinit var tabs: TabLayout
    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            tab?.let {
                // The tab's position is found by scanning for the same tab object. A tab not in
                // this TabLayout gives -1, and no tint is applied.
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

    override fun getData() {
        // Renders at once if a timestamp above zero is already stored. A missing value counts as 0
        // and waits for the observers.
        val updatedData = getViewModel().updated.value ?: 0L
        if (updatedData > 0L) {
            onData(updatedData, getViewModel().profile.value)
        }
        getViewModel().updated.observe(this) {
            // Requires isDataReady to already hold a value; the !! throws otherwise. The refresh
            // here runs only while data is not yet marked ready.
            if (!getViewModel().isDataReady.value!!) {
                onData(it, getViewModel().profile.value)
            }
        }
        // Both observers require updated to hold a value before profile or init emits, or the !!
        // throws.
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
        getViewModel().phoneTime.observe(this) {
            // A value of exactly 0 means the code countdown has ended, so the timer stops and
            // phone entry comes back. Null or any other value shows the code step, and null prints
            // "---".
            if (it != null && it == 0L) {
                if (tabItems.isNotEmpty()) {
                    // The animated transition and timer change run only while the phone tab is the
                    // visible page. The visibility flips below apply whenever those views are
                    // found.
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
                viewPager.findViewById<TextView>(R.id.phoneCodeText)?.text =  resources.getString(R.string.profile_contacts_phone_code_text, it ?: "---")
            }
            updateButton()
        }
        getViewModel().phoneNumber.observe(this) {
            // A phoneMode above zero means the code step is active, so the error goes to the code
            // input instead of the phone input.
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
                    SimpleDateFormat("dd MMM yyyy", Locale(language)).format(date)
                } ?: "")
            }
        }
        getViewModel().gender.observe(this) {
            viewPager.findViewById<EditText>(R.id.gender)?.let { view ->
                view.setText(if (it == 0) R.string.gender_m else R.string.gender_f)
            }
        }
        getViewModel().changePassword.observe(this) {
            viewPager.findViewById<ProfileInputLayout>(R.id.passwordLayout)?.let { view ->
                view.hint = resources.getString(
                    if (it) {
                        // When true, the field is filled with the PASS placeholder instead of a
                        // real password. When false, the field text is left as it is.
                        viewPager.findViewById<EditText>(R.id.password)?.setText(PASS)
                        R.string.profile_zaltato_pasword
                    } else R.string.profile_zaltato_pasword_new
                )
            }
        }
        getViewModel().linkAccount.observe(this) {
            if (tabItems.isNotEmpty()) {
                if (tabItems[viewPager.currentItem].layout == R.layout.ui_right_profile_google) {
                    // The poster changes only while the Google tab is visible, but the button
                    // label below is always updated. Null means no linked account, so the logo and
                    // the bind label are shown.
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
        getViewModel().ip.observe(this) {
            viewPager.findViewById<CheckBox>(R.id.ip)?.let { box ->
                if (box.isChecked != it)
                    box.isChecked = it
            }
        }
    }

    override fun viewModelInit() {
        // Missing arguments fall back to id 0 and msg false.
        getViewModel().putInt("id", arguments?.getInt("id", 0) ?: 0)
        getViewModel().putBool("msg", arguments?.getBoolean("msg", false) ?: false
        )
    }

    private var fbCallback: FbCallback? = null
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    private var dialog: AlertDialog? = null
}
