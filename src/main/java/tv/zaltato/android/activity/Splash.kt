/*
 * Drives the launch screen by showing Auth's state machine as a stepped progress view, an error
 * panel with a reload button, a version-update prompt, and account/profile login fragments, then
 * forwards to Main once Auth is ready. Auth observation runs from onResume to onPause, and the
 * back-stack listener from onStart to onStop. onResume replays the current state before
 * registering, so the screen matches Auth even if no change arrives. The update prompt runs a
 * ten-second countdown on mHandler that starts the download unless a touch, a focus change or a
 * button click stops it. initializeFinish copies any deep-link data into the Main intent and
 * finishes this activity.
 */
package tv.zaltato.android.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Locale

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.activity.wizard_login.AccountFragment
import tv.zaltato.android.activity.wizard_login.ProfileFragment
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.AuthObserver
import tv.zaltato.android.data.Data
import tv.zaltato.android.v2.cast.CastClass
import tv.zaltato.android.v2.data.Versions
import tv.zaltato.android.view.ProgressSvgView

/**
 * Serves as its own click listener for the reload and both version buttons, and as the back-stack
 * listener for the login fragments.
 */
class Splash : ZaltatoTvActivity(), AuthObserver, FragmentManager.OnBackStackChangedListener, View.OnClickListener {

    /**
     * Of these request codes, only CODE_CABINET and CODE_ME_ACCOUNT are handled in
     * onActivityResult below.
     */
    companion object {
        const val CODE_CABINET = 50001
        const val CODE_ME_ACCOUNT = 50002
        const val CODE_REQUEST_INSTALL_PACKAGES = 50003
        const val CODE_LOGIN_WIZARD = 50004
    }

    override val isScaled get() = false

    override fun onBackStackChanged() {
        val manager = supportFragmentManager
        if (manager.backStackEntryCount > 0) {
            // An "Accounts" entry on top while Auth still waits for profile selection means the
            // profile entry was popped, so Auth.logout() abandons the half-finished login.
            val fragment = manager.getBackStackEntryAt(manager.backStackEntryCount - 1)
            if (fragment.name == "Accounts" && Auth.state == Auth.States.STATE_WAIT_ME_PROFILE_SELECT) {
                Auth.logout()
            }
        } else {
            // Back stack emptied: log out and close the splash screen
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    Auth.logout()
                    finish()
                }
            }, 500)
        }
    }

    /**
     * Progress steps follow the max of 3 set in onCreate: key update fills 1, data fills 2, and
     * the me step fills 3. STATE_INIT and STATE_ERROR reset the view instead.
     */
    override fun onAuthStateChanged(state: Auth.States) {
        findViewById<TextView>(R.id.debugInfo).text = state.name
        when (state) {
            Auth.States.STATE_INIT -> {
                mProgressView.resetProgress()
                setError(null)
            }
            Auth.States.STATE_INIT_DATA -> mProgressView.setProgress(2)
            Auth.States.STATE_INIT_ME -> mProgressView.setProgress(3)
            Auth.States.STATE_UPDATE_KEY -> mProgressView.setProgress(1)
            Auth.States.STATE_ERROR -> {
                mProgressView.resetProgress()
                setError(Auth.errorMessage)
            }
            // Both login fragments are removed in one transaction, and only when at least one of
            // them exists, so no empty commit is made.
            Auth.States.STATE_SWITCH_TO_ACCOUNT -> {
                val account = supportFragmentManager.findFragmentByTag("ACCOUNT")
                val profile = supportFragmentManager.findFragmentByTag("PROFILE")
                if (account != null || profile != null) {
                    val trans = supportFragmentManager.beginTransaction()
                    trans.setCustomAnimations(
                            R.anim.activity_slide_from_left,
                            R.anim.activity_slide_to_right,
                            R.anim.activity_slide_from_left,
                            R.anim.activity_slide_to_left
                    )
                    if (profile != null)
                        trans.remove(profile)
                    if (account != null)
                        trans.remove(account)
                    trans.commit()
                }
            }
            // With mUpdateProcess false the prompt is shown. With it true, the prompt is shown
            // again only on API 23+ when the install permission is not granted (PERMISSION_GRANTED
            // is 0). Otherwise disableUpdate hides the prompt and reinitialises Auth. The early
            // returns keep disableUpdate from running after the prompt is shown.
            Auth.States.STATE_VERSION_WAIT -> {
                if (!mUpdateProcess) {
                    showVersionUpdate()
                    return
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES) != 0) {
                    showVersionUpdate()
                    return
                }
                disableUpdate()
            }
            // STATE_EXIT is rewritten to STATE_INIT, so exiting restarts initialisation rather
            // than leaving the screen.
            Auth.States.STATE_EXIT -> Auth.state = Auth.States.STATE_INIT
            Auth.States.STATE_READY -> {
                initializeFinish()
            }
            // The profile fragment is added at most once per tag. The account view underneath
            // blocks descendant focus so D-pad navigation cannot reach the login form behind the
            // profile list.
            Auth.States.STATE_WAIT_ME_PROFILE_SELECT -> {
                if (supportFragmentManager.findFragmentByTag("PROFILE") == null) {
                    val trans = supportFragmentManager.beginTransaction()
                    trans.setCustomAnimations(
                            R.anim.activity_slide_from_left,
                            R.anim.activity_slide_to_right,
                            R.anim.activity_slide_from_left,
                            R.anim.activity_slide_to_left
                    )
                    trans.add(R.id.splashContainer, ProfileFragment(), "PROFILE")
                    trans.addToBackStack("Profiles")
                    trans.commitAllowingStateLoss()
                }
                if (supportFragmentManager.findFragmentByTag("ACCOUNT") != null) {
                    (supportFragmentManager.findFragmentByTag("ACCOUNT")?.view as ViewGroup?)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                }
            }
            // After a 500 ms delay, this either adds the account fragment or, if the profile step
            // had blocked it, restores descendant focus and refocuses it.
            Auth.States.STATE_WAIT_LOGIN -> {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (supportFragmentManager.findFragmentByTag("ACCOUNT") == null) {
                        val trans = supportFragmentManager.beginTransaction()
                        trans.setCustomAnimations(
                                R.anim.activity_slide_from_left,
                                R.anim.activity_slide_to_right,
                                R.anim.activity_slide_from_left,
                                R.anim.activity_slide_to_left
                        )
                        trans.add(R.id.splashContainer, AccountFragment(), "ACCOUNT")
                        trans.addToBackStack("Accounts")
                        trans.commitAllowingStateLoss()
                    } else {
                        if ((supportFragmentManager.findFragmentByTag("ACCOUNT")?.view as ViewGroup?)?.descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
                            (supportFragmentManager.findFragmentByTag("ACCOUNT")?.view as ViewGroup?)?.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
                            supportFragmentManager.findFragmentByTag("ACCOUNT")?.view?.requestFocus()
                        }
                    }
                }, 500)
            }
            else -> {
            }
        }
    }

    /**
     * When there is no existing external cache directory, the prompt is skipped and Auth.reinit()
     * runs instead.
     */
    private fun showVersionUpdate() {
        if (externalCacheDir?.exists() != true) {
            Auth.reinit()
            return
        }
        val lViewGroup = findViewById<ViewGroup>(R.id.versionLayout)
        // A release number above this fixed threshold is shown as the description. Otherwise an
        // alpha build date is shown. With neither, the prompt is dismissed.
        if (Versions.releaseNumber > 19052001) {
            lViewGroup.findViewById<TextView>(R.id.updateTitle).text = getString(R.string.update_dialog_title)
            lViewGroup.findViewById<TextView>(R.id.updateDescr).text = Versions.releaseNumber.toString()
        } else if (Versions.getAlphaVersion() != null) {
            // The alpha version string is parsed with an English day/month pattern and reformatted
            // in the device locale as day, month name, year and time.
            val lDate = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(Versions.getAlphaVersion())
            val lRes = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault()).format(lDate)
            lViewGroup.findViewById<TextView>(R.id.updateDescr).text = lRes
            lViewGroup.findViewById<TextView>(R.id.updateTitle).text = getString(R.string.update_dialog_title_alpha)
        } else {
            disableUpdate()
            return
        }
        val lButtons = findViewById<ViewGroup>(R.id.versionButtons)
        // The spinner fades out only if visible, and its alpha is restored to 1 after hiding so a
        // later fade-in starts from a known value.
        findViewById<ProgressBar>(R.id.progressBar).also {
            if (it.visibility == View.VISIBLE)
                it.animate().alpha(0f).withEndAction {
                    it.visibility = View.GONE
                    it.alpha = 1f
                }.start()
        }
        // Both panels are made visible at alpha 0 and faded in at the end of the method.
        lViewGroup.alpha = 0f
        lViewGroup.visibility = View.VISIBLE
        lButtons.alpha = 0f
        lButtons.visibility = View.VISIBLE
        val lPositive = lButtons.findViewById<MaterialButton>(R.id.versionPositive)
        val lPositiveText = getString(R.string.update_dialog_btn_positive)
        // Any touch stops the automatic update countdown
        findViewById<View>(R.id.splashContainer).setOnTouchListener { _: View, motionEvent: MotionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN)
                versionButtonUpdate(lPositive, lPositiveText, -1)
            true
        }
        // Starts the countdown at 10. versionButtonUpdate then ticks once a second and calls
        // startUpdate when it reaches 0.
        versionButtonUpdate(lPositive, lPositiveText, 10)
        lPositive.requestFocus()
        // The listener is attached after requestFocus, so that initial focus does not fire it. The
        // first later focus change stops the countdown (count -1) and detaches the listener.
        lPositive.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
            versionButtonUpdate(lPositive, lPositiveText, -1)
            lPositive.onFocusChangeListener = null
        }
        lViewGroup.animate().alpha(1f).start()
        lButtons.animate().alpha(1f).start()
    }

    /**
     * The touch listener is cleared so taps during the download no longer reach
     * versionButtonUpdate.
     */
    private fun startUpdate() {
        findViewById<View>(R.id.splashContainer).setOnTouchListener(null)
        val lButtons = findViewById<ViewGroup>(R.id.versionButtons)
        val lProgress = findViewById<ProgressBar>(R.id.progressBar)
        lProgress.alpha = 0f
        // The bar has max 0 while fading in, then switches to indeterminate in the end action.
        lProgress.max = 0
        lProgress.progress = 0
        lProgress.visibility = View.VISIBLE
        lProgress.animate().alpha(1f).withEndAction {
            lProgress.isIndeterminate = true
            lProgress.animate().cancel()
        }.start()
        lButtons.animate().alpha(0f).withEndAction {
            lButtons.visibility = View.GONE
            lButtons.alpha = 1f
        }.start()
        // the download (Versions.updateVersion moves it off the main thread) of the release APK
        SplashStartUpdateRunnable(this, "app-release", lProgress).run()
    }

    /**
     * Not private, unlike the other prompt methods. It fades out the spinner, swaps in the error
     * title and message, fades the panel back in, and restarts Auth.
     */
    fun showUpdateError(error: String?) {
        findViewById<View>(R.id.splashContainer).setOnTouchListener(null)
        val lViewGroup = findViewById<ViewGroup>(R.id.versionLayout)
        val lButtons = findViewById<ViewGroup>(R.id.versionButtons)
        val lProgress = findViewById<ProgressBar>(R.id.progressBar)
        lProgress.animate().alpha(0f).withEndAction {
            lProgress.isIndeterminate = false
            lProgress.visibility = View.GONE
            lProgress.alpha = 1f
        }.start()

        // The text is replaced inside the end action, so the change happens while the panel is
        // fully transparent.
        lViewGroup.animate().alpha(0f).withEndAction {
            lViewGroup.findViewById<TextView>(R.id.updateTitle).text = getString(R.string.update_dialog_error)
            lViewGroup.findViewById<TextView>(R.id.updateDescr).text = error
            lViewGroup.animate().alpha(1f).start()
            Auth.reinit()
        }.start()
    }

    /**
     * Carries only the countdown ticks. Every removeCallbacksAndMessages(null) call cancels any
     * pending tick.
     */
    private val mHandler = Handler()

    @SuppressLint("SetTextI18n")
    private fun versionButtonUpdate(button: MaterialButton, text: String, count: Int) {
        mHandler.removeCallbacksAndMessages(null)
        // Stops the chain once the activity is finishing, so no update starts after leaving.
        if (this.isFinishing)
            return
        if (count > 0) {
            button.text = "$text ($count)"
            mHandler.postDelayed({
                versionButtonUpdate(button, text, count - 1)
            }, 1000)
        } else {
            button.text = text
            if (count == 0) {
                startUpdate()
            }
        }
    }

    /**
     * Cancels the countdown first, so a pending tick cannot start the update after the user chose
     * an action.
     */
    override fun onClick(v: View) {
        mHandler.removeCallbacksAndMessages(null)
        when {
            v.id == R.id.reload -> Auth.reinit()
            v.id == R.id.versionNegative -> disableUpdate()
            v.id == R.id.versionPositive -> startUpdate()
        }
    }

    /**
     * Hides the prompt panels and the spinner with fades, clears the touch listener, and lets Auth
     * continue via reinit.
     */
    private fun disableUpdate() {
        findViewById<View>(R.id.splashContainer).setOnTouchListener(null)
        val lViewGroup = findViewById<ViewGroup>(R.id.versionLayout)
        val lButtons = findViewById<ViewGroup>(R.id.versionButtons)
        lViewGroup.animate().alpha(0f).withEndAction {
            lViewGroup.visibility = View.GONE
            lViewGroup.alpha = 1f
        }.start()

        lButtons.animate().alpha(0f).withEndAction {
            lButtons.visibility = View.GONE
            lButtons.alpha = 1f
        }.start()

        findViewById<ProgressBar>(R.id.progressBar).also {
            if (it.visibility == View.VISIBLE)
                it.animate().alpha(0f).withEndAction {
                    it.visibility = View.GONE
                    it.alpha = 1f
                }.start()
        }
        Auth.reinit()
    }

    /**
     * Read by the STATE_VERSION_WAIT branch to choose whether the prompt reappears. It is
     * internal, so it is visible outside this class.
     */
    internal var mUpdateProcess = false
    private var mCast: CastClass? = null
    private var isWaitResult = false

    /**
     * Can be reached from onCreate, onResume, a READY state change or the progress listener. Each
     * call first cancels any countdown tick.
     */
    private fun initializeFinish() {
        mHandler.removeCallbacksAndMessages(null)
        // The isInitialized check covers the onCreate path, where Auth is ready before the layout
        // and mProgressView exist. If the progress animation is still running, the method waits
        // for onEnd, then calls itself again.
        if (::mProgressView.isInitialized && !mProgressView.isEnd()) {
            mProgressView.setListener(object : ProgressSvgView.ProgressSvgViewListener {
                override fun onEnd(view: ProgressSvgView) {
                    mProgressView.setListener(null)
                    initializeFinish()
                }
            })
            return
        }
        val intent = Intent(this, Main::class.java)
        // Deep-link data is passed on to Main. The active channel is also set here, from either a
        // query parameter or a "play" path.
        if (this.intent.data != null) {
            intent.data = this.intent.data
            // A non-numeric id throws and is caught silently, and Main still starts with the
            // original data.
            try {
                val params = this.intent.data!!.queryParameterNames
                val pathParams = this.intent.data!!.pathSegments
                if (params.contains("channel") || params.contains("channel_id")) {
                    // channel_id takes precedence, so "?channel=5&channel_id=7" selects 7. A
                    // missing value gives 0, which is skipped by the id > 0 check.
                    val id = if (params.contains("channel_id")) this.intent.data!!.getQueryParameter("channel_id")?.toInt()
                            ?: 0 else this.intent.data!!.getQueryParameter("channel")?.toInt()
                            ?: 0
                    if (id > 0) {
                        val channel = Data.getInstance().setActiveChannel(id)
                        if (!channel)
                            Toast.makeText(this, "Channel not found. Id=$id", Toast.LENGTH_LONG).show()
                    }
                }
                // A path like "/play/12" selects channel 12. This runs after the query check, so
                // it decides the final channel when both are present.
                if (pathParams.size >= 2 && pathParams[0] == "play") {
                    val id = pathParams[1].toInt()
                    if (id > 0) {
                        val channel = Data.getInstance().setActiveChannel(id)
                        if (!channel)
                            Toast.makeText(this, "Channel not found. Id=$id", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
            }
        }
        // finish() right after starting Main keeps Back from returning to the splash.
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    /**
     * Assigned only in onCreate when Auth is not yet ready, so code that uses it must check
     * isInitialized.
     */
    internal lateinit var mProgressView: ProgressSvgView

    /**
     * The window flags are added before super.onCreate. When Auth is already ready, the layout is
     * never inflated and the activity forwards at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        if (Auth.isReady()) {
            initializeFinish()
            return
        }
        val padding = AppSingleton.getPadding()
        // The padding from AppSingleton is applied to the content root before the layout is set.
        findViewById<View>(android.R.id.content).setPadding(padding[0], padding[1], padding[2], padding[3])
        setContentView(R.layout.v2_splash)
        findViewById<TextView>(R.id.debugInfo).text = Auth.state?.name ?: "NULL"
        findViewById<MaterialButton>(R.id.reload).setOnClickListener(this)
        mProgressView = findViewById(R.id.progress)
        // Three steps, matching the setProgress values used in onAuthStateChanged.
        mProgressView.setMax(3)
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so back-stack changes are observed only while the activity is
        // started.
        supportFragmentManager.addOnBackStackChangedListener(this)
    }

    override fun onStop() {
        super.onStop()
        supportFragmentManager.removeOnBackStackChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        // A READY state skips observer registration and forwards immediately.
        if (Auth.state == Auth.States.STATE_READY) {
            initializeFinish()
            return
        }
        if (Auth.state == null) {
            Auth.state = Auth.States.STATE_INIT
        }
        // Auth.state is non-null here because of the check above. It is applied before registering
        // so the current state is shown even if it never changes again.
        onAuthStateChanged(Auth.state!!)
        Auth.registerObserver(this)
    }

    override fun onPause() {
        // Paired with onResume, so no Auth callbacks touch views while paused.
        Auth.unregisterObserver(this)
        super.onPause()
    }

    /**
     * A non-null text shows the error panel and focuses the reload button. Null hides the panel
     * and clears the text.
     */
    private fun setError(text: String?) {
        if (text != null) {
            findViewById<TextView>(R.id.text).text = text
            findViewById<ViewGroup>(R.id.errorLayout).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.reload).requestFocus()
        } else {
            findViewById<ViewGroup>(R.id.errorLayout).visibility = View.GONE
            findViewById<TextView>(R.id.text).text = null
        }
    }

    /**
     * A successful cabinet result logs out. An account result without an "account_name" extra
     * finishes the splash instead of logging in.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            CODE_CABINET -> {
                if (resultCode == Activity.RESULT_OK) {
                    Auth.logout()
                }
            }
            CODE_ME_ACCOUNT -> {
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("account_name")) {
                    Auth.login(data.getStringExtra("account_name"))
                } else {
                    finish()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
