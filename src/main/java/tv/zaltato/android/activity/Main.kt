/*
 * Hosts live-channel playback and its on-screen UI, falling back to the Splash activity whenever
 * authentication is not ready. Between onStart and onStop the activity listens to both Auth and
 * Data. A Data state change creates the Player and plays the active channel, and each channel
 * change replays. Key events go to the current pop-up first, then to the UiView. When the user
 * leaves, the activity either enters picture-in-picture on TV or starts BackgroundService
 * according to a preference, setting isBackground so that onStop keeps the player running.
 */
package tv.zaltato.android.activity

import android.app.PictureInPictureParams
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.cast.ZaltatoCast
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.AuthObserver
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.player.Player
import tv.zaltato.android.utils.MethodSelector
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.background_play.BackgroundService
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.UiView
import tv.zaltato.android.v2.ui.common.MyWebClient
import tv.zaltato.android.v2.ui.common.OffTimerView
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Receives Auth and Data callbacks only while started. isBackground decides what onStop does with
 * the player, and ui and mPopUpView are the two views that key events are routed to.
 */
class Main : AppCompatActivity(), Data.Observer, AuthObserver {
    /**
     * Set true when picture-in-picture is entered or a background service is chosen in
     * onUserLeaveHint, and recomputed in onResume. While true, onStop neither detaches nor stops
     * the player.
     */
    private var isBackground = false
    private var mCast: ZaltatoCast? = null
    /**
     * Holds the single pop-up added to the content view. While it is non-null, it receives every
     * non-volume key in place of the UI.
     */
    private var mPopUpView: View? = null

    /**
     * Auth.AuthObserver
     * if (STATE_INIT || STATE_VERSION_WAIT) -> go to Splash activity
     */
    override fun onAuthStateChanged(state: Auth.States) {
        // Only these two states send the user back to Splash. finish() removes Main from the back
        // stack so Back cannot return to it.
        if (state === Auth.States.STATE_INIT || state === Auth.States.STATE_VERSION_WAIT) {
            startActivity(Intent(this, Splash::class.java))
            finish()
        }
    }

    /**
     * Data.Observer
     */
    override fun onInitProgress(progress: Int, total: Int) {}
    override fun onListCreatedStart(sortedByPosition: Boolean) {}
    override fun onChannelListCreate(channelsPosition: IntArray?, currentActivePosition: Int, sortedByPosition: Boolean) {}
    override fun onUpdatedEntry(action: Int) {}
    override fun onChannelBlocked(ch: Channel, position: Int) {}
    override fun onCallOff() {
        // Data may call this off the main thread, so the method re-posts itself to the UI thread,
        // where the view is added. isFinishing is checked again when the posted call runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (!isFinishing) {
                runOnUiThread { onCallOff() }
            }
            return
        }
        if (!isFinishing) {
            // Goes through setMPopUpView, so any pop-up already shown is replaced by the timer
            // view.
            addPopUpView(OffTimerView(this))
        }
    }

    /**
     * Data.Observer
     * init player
     */
    override fun onChangeDataState(state: Int) {
        // Same main-thread hop as onCallOff. Here isFinishing is checked only after the hop.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread { onChangeDataState(state) }
            return
        }
        // Only state 3 acts. startUI first makes sure a channel and the Player exist. Playback
        // then starts only if the player is not already playing, so repeated state-3 calls do not
        // restart the stream.
        if (state == 3) {
            if (!isFinishing) {
                startUI()
                if (Player.getInstance() != null) {
                    if (!Player.getInstance().isPlaying) {
                        Player.getInstance().play(Data.getInstance().activeChannel)
                    }
                }
            }
        }
    }

    /**
     * Data.Observer
     * init player
     */
    private fun startUI() {
        // Bails out during finishing so no Player is created for a closing activity.
        if (isFinishing) {
            return
        }
        // With no active channel and at least one channel, position 0 becomes active so the
        // following play call has a channel. With zero channels the active channel stays null.
        if (Data.getInstance().activeChannel == null) {
            if (Data.getInstance().channelsCount > 0) {
                Data.getInstance().setActiveChannelPosition(0)
            }
        }
        if (Player.getInstance() == null) {
            // The application context is used so the player is not tied to this activity instance.
            Player.init(applicationContext)
        }
    }

    override fun onChannelActiveChange(ch: Channel?, position: Int) {
        // A null channel is ignored, leaving the current playback as it is.
        if (ch != null) {
            Player.getInstance().play(ch)
        }
    }

    override fun onSpriteEvent(invertFlag: Int) {
        Log.e(javaClass.name, "not implemented onSpriteEven")
    }

    override fun onRemoveListPosition(position: Int) {
        Log.e(javaClass.name, "not implemented onRemoveListPosition")
    }

    override fun onDataStop() {
        Log.e(javaClass.name, "not implemented onDataStop")
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is replaced with the one AppSingleton builds, before any resources are
        // read; applyOverrideConfiguration below works with it.
        super.attachBaseContext(AppSingleton.getContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must still run before finishing, because Android requires it even when
        // the activity closes at once.
        if (!Auth.isReady()) {
            super.onCreate(savedInstanceState)
            startActivity(Intent(this, Splash::class.java))
            finish()
            return
        }
        if (Auth.isNeedKeyUpdate()) {
            // The key refresh is started without waiting, and both outcomes are ignored.
            Auth.updateKey(object : Auth.KeyCallback {
                override fun onSuccess() {}
                override fun onError() {}
            })
        }
        // Window flags and system-UI hiding are applied before super.onCreate, so they are in
        // place before any layout is shown.
        setWindow()
        V2Helper.hideSystemUi(this, true)
        super.onCreate(savedInstanceState)
        val padding = AppSingleton.getPadding()
        // The four padding values are passed in setPadding order: left, top, right and bottom. The
        // padding sits on the content container, so setContentView below keeps it.
        findViewById<View>(android.R.id.content).setPadding(padding.get(0), padding.get(1), padding.get(2), padding.get(3))
        setContentView(R.layout.v2_main)
    }

    // one dp in pixels
    private fun get1DP(): Float {
        val r = resources
        // Converts 1 dp to pixels with the display density; for example, density 2.0 gives 2.0f.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, r.displayMetrics)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CABINET) {
            // While the profile reloads after the cabinet screen, UiDriver.working is true. It is
            // cleared on either outcome.
            UiDriver.working = true
            MeData.getProfile(object : MeData.Callback {

                override fun success(message: String) {
                    // Delegates to the interface's own implementation and leaves UiDriver.working
                    // unchanged.
                    super.success(message)
                }
                override fun success() {
                    UiDriver.working = false
                }
                override fun error(error: String?) {
                    UiDriver.working = false
                }
            })
        }
        // The permission screen was opened from onUserLeaveHint. The grant is re-checked here, and
        // if present, playback moves into the WINDOW service; otherwise a long toast is shown.
        if (requestCode == REQUEST_PERMISSION_OVERLAY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                this.startService(Intent(this, BackgroundService::class.java)
                        .putExtra("TYPE", "WINDOW"))
            }
            else {
                // The flag overload of Html.fromHtml exists only from API 24 (N), so older
                // versions use the one-argument form.
                Toast.makeText(this, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml("Please allow this permission, so <b>Floaties</b> could be drawn.", Html.FROM_HTML_MODE_COMPACT) else Html.fromHtml("Please allow this permission, so <b>Floaties</b> could be drawn."), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setWindow() {
        // addFlags ORs these into the existing flags, so the repeat call from addUi changes
        // nothing further.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onStart() {
        super.onStart()
        // Coming back to the foreground ends any BackgroundService started in onUserLeaveHint, so
        // the video returns to this activity.
        stopService(Intent(this, BackgroundService::class.java))
        // Registration here pairs with unregistration in onStop, so callbacks arrive only while
        // the activity is started.
        Auth.registerObserver(this)
        Data.getInstance().registerObserver(this)

        // attach the player to the video frame
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs 100 ms later on the main thread. If startUI has not yet created the Player, no
            // frame is attached here.
            if (Player.getInstance() != null) {
                Player.getInstance().setFrame(findViewById(R.id.videoFrame))
            }
        }, "100".toLong())
    }

    override fun onResume() {
        super.onResume()

        /**
         * handle incoming promo code
         */
        if (intent != null
                && intent.data != null
                && intent.data!!.queryParameterNames != null
                && intent.data!!.queryParameterNames.contains("code")
                && intent.data!!.getQueryParameter("code") != null) {
            // On every resume whose intent URI carries a non-null code parameter, the promo dialog
            // is shown.
            val code = intent.data!!.getQueryParameter("code")!!
            AppSingleton.sendEvent("splash", "promo", "start")
            val builder = MaterialAlertDialogBuilder(this, R.style.Dialog)
            builder.setTitle(R.string.start_promo_dialog_title)
            builder.setMessage(getString(R.string.start_promo_dialog_text, code))
            builder.setPositiveButton(R.string.start_promo_dialog_positive) { dialog: DialogInterface?, which: Int ->
                UiDriver.working = true
                // UiDriver.working stays true until one of the callbacks below clears it on the
                // main thread.
                MeData.getPromoCodeInfo(this,  code, object : MeData.PromoCodeCallback {
                    override fun success(uah: Int, bonus: Int) {
                        AppSingleton.sendEvent("splash", "promo", "ok")
                        Handler(Looper.getMainLooper()).post {
                            UiDriver.working = false
                            // Amounts arrive in hundredths and are divided by 100. For example,
                            // uah=1550 and bonus=0 select the uah-only text showing 15.5, and both
                            // at zero select the plain text.
                            Snackbar.make(findViewById(android.R.id.content),
                                    if (bonus > 0 && uah > 0) getString(R.string.right_balance_bonus_ok_uah_bonus, uah.toFloat()/100, bonus.toFloat()/100)
                                    else if (bonus > 0) getString(R.string.right_balance_bonus_ok_bonus, bonus.toFloat()/100)
                                    else if (uah > 0) getString(R.string.right_balance_bonus_ok_uah, uah.toFloat()/100)
                                    else getString(R.string.right_balance_bonus_ok),
                                    Snackbar.LENGTH_LONG)
                                    .show()
                        }
                    }

                    override fun error(error: String?) {
                        Handler(Looper.getMainLooper()).post {
                            AppSingleton.sendEvent("splash", "promo", "error")
                            UiDriver.working = false
                            // A null error shows an empty message. Duration 0 equals
                            // Snackbar.LENGTH_LONG.
                            Snackbar.make(findViewById(android.R.id.content), error ?: "", 0).show()
                        }
                    }
                })
            }
            builder.setNegativeButton(R.string.start_promo_dialog_negative) { dialog: DialogInterface, which: Int -> dialog.cancel() }
            val alert = builder.create()
            alert.show()
        }

        // Picture-in-picture can only be queried from API 24 (N); below that the activity is never
        // treated as background here.
        isBackground = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) isInPictureInPictureMode else false
        // The UI is built only in full-screen mode. After removeUi during picture-in-picture, a
        // later non-PiP resume builds it again.
        if (ui == null && !isBackground) {
            this.addUi()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        if (!isInPictureInPictureMode) {
            // When picture-in-picture ends, the player is detached from the video frame.
            Player.getInstance().setFrame(null)
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    override fun onUserLeaveHint() {

        /**
         * TV mode -> enter PIP mode
         */if (!isFinishing && !UiDriver.open
                && Player.getInstance() != null && Player.getInstance().isPlaying) {
            if (V2Helper.isTvMode()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    // On success the UI is removed so only video fills the small window.
                    // isBackground keeps onStop from stopping the player.
                    if (enterPictureInPictureMode(PictureInPictureParams.Builder().build())) {
                        isBackground = true
                        removeUi()
                    }
                }
            }
            else {
                // The preference defaults to "no". Any value other than "status" or "alert" falls
                // to the empty branch, so onStop stops playback.
                val typeService = AppSingleton.getPreference().getString("settings.display.backPlay", "no")
                val handler = Handler(Looper.getMainLooper())
                when (typeService) {
                    "status" -> {
                        // The frame is detached and isBackground is set before the service starts
                        // 200 ms later, so onStop, which runs meanwhile, keeps the player alive.
                        Player.getInstance().setFrame(null)
                        isBackground = true

                        // start backgrounService
                        handler.postDelayed({
                            startService(
                                    Intent(this, BackgroundService::class.java)
                                            .putExtra("TYPE", "BAR"))
                        }, "200".toLong())
                    }
                    "alert" -> {
                        Player.getInstance().setFrame(null)
                        isBackground = true
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Without overlay permission, the settings screen opens instead.
                            // onActivityResult then starts the WINDOW service if the permission
                            // was granted. isBackground is already true, so playback continues
                            // meanwhile.
                            if (!Settings.canDrawOverlays(this)) { // check overlay permission
                                startActivityForResult(
                                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                                        REQUEST_PERMISSION_OVERLAY
                                )
                            } else {
                                // start backgroundService
                                handler.postDelayed({
                                    startService(
                                            Intent(this, BackgroundService::class.java)
                                                    .putExtra("TYPE", "WINDOW"))
                                }, "200".toLong())
                            }
                        } else { // android version < M
                            // Below API 23 (M) no overlay permission check exists, so the WINDOW
                            // service is started directly.
                            Player.getInstance().setFrame(null)
                            isBackground = true

                            // start backgroundService
                            handler.postDelayed({
                                startService(
                                        Intent(this, BackgroundService::class.java)
                                                .putExtra("TYPE", "WINDOW"))
                            }, "200".toLong())
                        }
                    }
                    else -> {}
                }
            }
        }
        super.onUserLeaveHint()
    }

    override fun onStop() {
        // In background mode, the player keeps running for picture-in-picture or the service.
        // Otherwise the player is detached and stopped.
        if (!isBackground) {
            if (Player.getInstance() != null) {
                Player.getInstance().setFrame(null)
            }
            if (Player.getInstance() != null) {
                Player.getInstance().stopPlay()
            }
        }

        // Unregistration always happens, even in background mode, so no Data or Auth callback
        // reaches a stopped activity.
        Data.unregisterObserver(this)
        Auth.unregisterObserver(this)

        UiDriver.working = false
        // Any pop-up is removed from the content view. Because the removal branch sets the UI to
        // FOCUS_BLOCK_DESCENDANTS, that value stays on the UI.
        setMPopUpView(null)

        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // restart auto turn-off timer every keyUp
        Data.getInstance().restartOffTimer()

        /**
         * keys go to the pop-up first, then to the UI
         */
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (mPopUpView != null) {
                // A shown pop-up's result is returned as is, even false, so the UI never sees keys
                // while the pop-up exists.
                return mPopUpView!!.onKeyUp(keyCode, event)
            }
            if (ui != null && ui!!.onKeyUp(keyCode, event)) {
                return true
            }
        }
        when (keyCode) {
            // DPAD up and down that nobody handled are consumed here and only logged.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                Log.e(javaClass.simpleName, "U D")
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                Log.e(javaClass.simpleName, "U U")
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        // Long presses go only to the UI, never to a pop-up.
        if (ui != null
                && ui!!.onKeyLongPress(keyCode, event)) {
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch records touch as the input method before normal dispatch.
        MethodSelector.getInstance().setTouch()
        return super.dispatchTouchEvent(ev)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // the remote is the input method from its first key on (the system keys aside)
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_HOME
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            // Every key other than Back, Home and volume records remote keys as the input method.
            MethodSelector.getInstance().setKeys()
        }
        /**
         * keys go to the pop-up first, then to the UI
         */if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (mPopUpView != null) {
                return mPopUpView!!.onKeyDown(keyCode, event)
            }
            if (ui != null && ui!!.onKeyDown(keyCode, event)) {
                return true
            }
        }
        when (keyCode) {
            // DPAD up and down that the pop-up and the UI did not take stop the player and are
            // consumed.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                Player.getInstance().stopPlay()
                Log.e(javaClass.simpleName, "D D")
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                Player.getInstance().stopPlay()
                Log.e(javaClass.simpleName, "D U")
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun restart() {
        // Leaves through Splash, which rebuilds state, and finishes this instance.
        mPlayerStop = false

        startActivity(Intent(this, Splash::class.java))
        finish()
    }

    /**
     * BEGIN OF UI
     */
    private var ui: UiView? = null
    private var mPlayerStop = true
    /**
     * Clearing ui lets onResume's null check rebuild it later.
     */
    private fun removeUi() {
        if (ui != null) {
            findViewById<ViewGroup>(R.id.mainFrame).removeView(ui)
            ui = null
        }
    }

    private fun addUi() {
        setWindow()
        if (ui != null) {
            // Any existing UI is removed first, so mainFrame holds at most one UiView.
            removeUi()
        }
        val uiParent = findViewById<ViewGroup>(R.id.mainFrame)
        // The view is inflated attached to mainFrame and then looked up by id.
        LayoutInflater.from(this).inflate(R.layout.v2_ui, uiParent, true)
        ui = findViewById(R.id.ui)
        if (intent.data != null) {
            // The link is applied to UiDriver once, then cleared so later rebuilds don't repeat
            // it.
            UiDriver.applyIntentData(intent.data!!)
            intent.data = null // apply the link only once
        }
    }

    fun restartUi() { // force UI to recreate for actual preferences view changes.
        // The whole UI is rebuilt so that changed preferences take effect in the views.
        addUi()
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // The passed configuration is ignored, and AppSingleton's configuration is always applied.
        super.applyOverrideConfiguration(AppSingleton.getNewConfiguration())
    }

    fun showWebView(url: String, openCenter: Pair<Int, Int>, listener: MyWebClient.WebResultListener? = null) {
        // Does nothing when no UI exists, for example during picture-in-picture after removeUi.
        if (ui != null) {
            ui!!.showWebView(url, openCenter, listener)
        }
    }

    fun showWebView(url: String, callView: View? = null, listener: MyWebClient.WebResultListener? = null) {
        if (ui != null) {
            ui!!.showWebView(url, callView, listener)
        }
    }

    fun closeWebView() {
        if (ui != null) {
            ui!!.closeWebView()
        }
    }

    /**
     * BEGIN OF POP-UP
     */
    private fun setMPopUpView(popUpView: View?) {
        // When an old pop-up is removed, the UI blocks focus for its children. If a new pop-up
        // follows, the UI is switched to FOCUS_AFTER_DESCENDANTS before the pop-up is added over
        // the whole content view.
        if (mPopUpView != null) {
            if (ui != null) {
                ui!!.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
            }
            findViewById<ViewGroup>(android.R.id.content).removeView(mPopUpView)
        }

        mPopUpView = popUpView
        if (popUpView != null) {
            if (ui != null) {
                ui!!.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS)
            }
            findViewById<ViewGroup>(android.R.id.content).addView(popUpView)
        }
    }

    fun addPopUpView(popUpView: View?) {
        // Replaces any pop-up currently shown; passing null only removes it.
        setMPopUpView(popUpView)
    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell the cabinet result from the
         * overlay-permission result.
         */
        const val REQUEST_CODE_CABINET = 100
        const val REQUEST_PERMISSION_OVERLAY = 200
    }

    fun exitAndClear() {
        // Clears authentication and closes without opening Splash.
        Auth.clear()
        finish()
    }
}
