/*
 * Hosts the app's navigation graph and ties injected settings, player controls, the OTT service
 * and network state to the activity lifecycle. Context setup comes first: attachBaseContext
 * applies the stored language before injection, and getBaseContext rescales display density once
 * settings exist. onCreate picks the start screen from the launch intent. The start, resume, pause
 * and stop callbacks attach, pause or release playback, but they leave it alone while
 * picture-in-picture or PlayerService owns it. Key and touch dispatch restart a sleep timer on
 * mainHandler, which onPause also clears, that ends the process after three hours of inactivity.
 */
package tv.zaltato.android

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.NavHostFragment
import by.kirich1409.viewbindingdelegate.viewBinding
import callbacks.ActivityCallbacks
import com.google.android.material.snackbar.Snackbar
import di.ServiceLocator
import javax.inject.Inject
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import android.util.Log
import mediasession.MediaSessionWrapper
import network.NetworkManager
import ott.OttService
import playback.PipPlaybackState
import player.PlayerControl
import player.PlayerStates
import player.PlayerControl2 as PlayerSurfaceControl
import settings.Settings
import prefs.SettingsEntryPoint
import settings.UserSettings
import tv.zaltato.android.back_play.PlayerService
import tv.zaltato.android.databinding.MainActivityBinding
import tv.zaltato.android.ui.webview.WebViewFragment
import ui.BaseActivity
import ui.HE_Base_GeneratedComponentManager
import ui.InsetsListener
import ui.KeyLogDrawable
import tv.zaltato.ui.MainViewModel
import tv.zaltato.android.ui.whats_new.WhatsNewManager
import java.util.Locale
import kotlin.system.exitProcess

class MainActivity : BaseActivity(), ActivityCallbacks {

    @Inject
    lateinit var settings: Settings

    override fun getBaseContext(): Context {
        val baseContext = super.getBaseContext()
        // Until settings has been injected the context is returned untouched, so calls made during
        // attach and early creation see the system density.
        if (::settings.isInitialized) {
            (settings as UserSettings).dpi?.let { tdpi ->
                if (baseContext.resources.displayMetrics.densityDpi != tdpi) {
                    val displayMetrics = baseContext.resources.displayMetrics
                    val metrics = DisplayMetrics()
                    val display = (baseContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                    display.getMetrics(metrics)
                    // Worked example: display at 320 dpi with a setting of 240 gives scaleFactor
                    // 0.75, so density 2.0 becomes 1.5 and scaledDensity scales the same way.
                    val scaleFactor = tdpi / metrics.densityDpi.toFloat()
                    metrics.density *= scaleFactor
                    metrics.densityDpi = tdpi
                    metrics.scaledDensity *= scaleFactor
                    // setTo overwrites the resources' own metrics object in place, so later calls
                    // find densityDpi already equal to the setting and skip the rescale.
                    displayMetrics.setTo(metrics)
                }
            }
        }
        return baseContext
    }

    val binding: MainActivityBinding by viewBinding(MainActivityBinding::bind)
    val viewModel: MainViewModel by viewModels()
    /**
     * Main-looper handler that holds only the sleep timer; resetSleepTimer and onPause clear every
     * callback on it, so anything else posted here would be dropped too.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    @Inject
    lateinit var ottService: OttService

    @Inject
    lateinit var whatsNew: WhatsNewManager

    @Inject
    lateinit var networkManager: NetworkManager

    @Inject
    lateinit var playerControl: PlayerControl

    @Inject
    lateinit var playerSurfaceControl: PlayerSurfaceControl

    @Inject
    lateinit var playerStates: PlayerStates

    /**
     * Runs before field injection, so settings are fetched through ServiceLocator instead of the
     * settings field.
     */
    override fun attachBaseContext(newBase: Context?) {
        var localizedBase = newBase
        newBase?.let {
            val settingsEntryPoint = ServiceLocator.get(newBase, SettingsEntryPoint::class.java) as SettingsEntryPoint
            val settingsInstance = ((settingsEntryPoint as HE_Base_GeneratedComponentManager).settingsProvider.get() as Settings) as UserSettings
            // A stored appLanguage wins: it becomes the JVM default locale and the base context is
            // wrapped with a configuration for it. Otherwise any AppCompat per-app locales are
            // cleared so the system locale applies, and the default language is recorded in
            // currentLanguage.
            if (settingsInstance.appLanguage.isNotEmpty()) {
                val newLocale = Locale(settingsInstance.appLanguage)
                Locale.setDefault(newLocale)
                val localizedConfig = Configuration(newBase.getResources().configuration)
                localizedConfig.setLocale(newLocale)
                localizedBase = newBase.createConfigurationContext(localizedConfig)
            } else if (AppCompatDelegate.getApplicationLocales().size() > 0) {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
                settingsInstance.currentLanguage = Locale.getDefault().language
            } else {
                settingsInstance.currentLanguage = Locale.getDefault().language
            }
        }
        super.attachBaseContext(localizedBase)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // The overlay exists only when enabled in onCreate; without it, events still reach the
        // sleep timer and super.
        val drawable = keyLogDrawable
        if (drawable != null && event != null) {
            val lines = drawable.lines
            val keyCode = event.keyCode
            val actionName = when (event.action) {
                KeyEvent.ACTION_DOWN -> "DOWN (repeat ${event.repeatCount})"
                KeyEvent.ACTION_UP -> "UP"
                else -> "OTHER (${event.action}"
            }
            // For the first event this measures from whatever lastEventTime the drawable starts
            // with.
            val sinceLast = System.currentTimeMillis() - drawable.lastEventTime
            // Newest entry goes to index 0, so trimming from the end drops the oldest lines once
            // the count passes maxLines.
            lines.add(0, "Code: $keyCode, $actionName, after last: $sinceLast ms")
            drawable.lastEventTime = System.currentTimeMillis()
            // keep only the newest entries
            while (lines.isNotEmpty() && lines.size > drawable.maxLines) {
                lines.removeLast()
            }
            drawable.invalidateSelf()
        }
        // Every key event, down or up, restarts the inactivity countdown.
        resetSleepTimer()
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Touches count as activity just like keys.
        resetSleepTimer()
        return super.dispatchTouchEvent(event)
    }

    /**
     * Created by initMediaSession; onStop releases its session and clears it unless playback
     * continues in PlayerService or picture-in-picture.
     */
    var mediaSessionHelper: MediaSessionWrapper? = null

    /**
     * Cancelled and cleared in onStop so no dialog outlives the visible activity.
     */
    var activeDialog: AlertDialog? = null

    /**
     * Builds a media session wrapper and wires its compat controller in two ways: as a tag on the
     * decor view and as a framework MediaController built from the same session token. Metadata
     * carries only a display title, taken from the first entry of ottService.channels, or "Unknown
     * channel" when that list is empty. The session is then set active.
     */
    fun initMediaSession() {

        mediaSessionHelper = MediaSessionWrapper(this).also {
            val controller = it.controller
            window.decorView.setTag(R.id.media_controller_compat_view_tag, controller)

            val mediaController = if (controller != null) {
                MediaController(this, controller.sessionToken.token as MediaSession.Token)
            } else {
                null
            }
            setMediaController(mediaController)

            MediaMetadataCompat.Builder().apply {
                val currentChannelName = ottService.channels.get().firstOrNull()?.name ?: "Unknown channel"
                this.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentChannelName)
            }.build().also { metadata: MediaMetadataCompat ->
                it.setMetadata(metadata)
            }
            it.setActive(true)
        }
    }

    var keyLogDrawable: KeyLogDrawable? = null

    /** The menu views on screen: the left root list adds itself while attached. */
    val menuViews = ArrayList<View>()

    /** Opens a page (the settings' documents) in the web sheet. */
    fun openUrl(url: String) {
        WebViewFragment().apply { arguments = Bundle().apply { putString("url", url) } }
            .show(supportFragmentManager, url)
    }

    /**
     * Media and channel keys are consumed by returning true, so the framework does not handle them
     * further; every other key goes to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) = when (keyCode) {
        KeyEvent.KEYCODE_DEL -> { // debug: show current focus
            // Only the first event of a held key shows the snackbar, so holding does not stack
            // messages.
            if (event?.repeatCount == 0) {
                Snackbar.make(binding.main, "Focus $currentFocus", Snackbar.LENGTH_LONG).show()
            }
            super.onKeyDown(keyCode, event)
        }

        KeyEvent.KEYCODE_BACK -> {
            // Tracking the first press is what lets a held back key reach onKeyLongPress, which
            // finishes the activity.
            if (event != null && event.repeatCount == 0) {
                event.startTracking()
            }
            super.onKeyDown(keyCode, event)
        }
        KeyEvent.KEYCODE_MEDIA_PAUSE -> {
            // Acting only on the first down event means a held key toggles or pauses once; the
            // repeats are still consumed.
            if (event?.action == KeyEvent.ACTION_DOWN && event?.repeatCount == 0) {
                (playerControl as PlayerSurfaceControl).setPaused(true)
            }
            true
        }
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
            if (event?.action == KeyEvent.ACTION_DOWN && event?.repeatCount == 0) {
                (playerControl as PlayerSurfaceControl).togglePlayPause()
            }
            true
        }

        KeyEvent.KEYCODE_MEDIA_PLAY -> {
            if (event?.action == KeyEvent.ACTION_DOWN && event?.repeatCount == 0) {
                (playerControl as PlayerSurfaceControl).setPaused(false)
            }
            true
        }
        // Steps to the previous channel and wraps around. Example with 5 channels: index 0 gives
        // -1, so the last channel is chosen. An id not in the list gives index -1, which gives -2,
        // so it also goes to the last channel. The key is consumed even when the list is empty or
        // the event is not a down event.
        KeyEvent.KEYCODE_CHANNEL_DOWN -> {
            if (ottService.channelSwitchingEnabled) {
                if (event?.action == KeyEvent.ACTION_DOWN) {
                    val channelList = ottService.channelList()
                    if (channelList.isNotEmpty()) {
                        val currentChannelId = ottService.currentChannelId()
                        val currentChannelIndex = channelList.indexOfFirst { it.channel.id == currentChannelId }
                        // The upper-bound test matters only for the up direction; going down, the
                        // computed index is always below the size.
                        val nextPosition = if (currentChannelIndex - 1 < 0 || currentChannelIndex - 1 >= channelList.size) {
                            channelList.last().channel.id
                        } else {
                            channelList.get(currentChannelIndex - 1).channel.id
                        }
                        ottService.switchChannel(nextPosition)
                        true
                    } else {
                        true
                    }
                } else {
                    true
                }
            } else {
                super.onKeyDown(keyCode, event)
            }
        }
        // Steps to the next channel and wraps. Example with 5 channels: index 4 gives 5, which is
        // at least the size, so the first channel is chosen. An unknown current id gives index -1
        // and moves to index 0.
        KeyEvent.KEYCODE_CHANNEL_UP -> {
            if (ottService.channelSwitchingEnabled) {
                if (event?.action == KeyEvent.ACTION_DOWN) {
                    val channelList = ottService.channelList()
                    if (channelList.isNotEmpty()) {
                        val currentChannelId = ottService.currentChannelId()
                        val currentChannelIndex = channelList.indexOfFirst { it.channel.id == currentChannelId }
                        val nextPosition = if (currentChannelIndex + 1 < 0 || currentChannelIndex + 1 >= channelList.size) {
                            channelList.first().channel.id
                        } else {
                            channelList.get(currentChannelIndex + 1).channel.id
                        }
                        ottService.switchChannel(nextPosition)
                        true
                    } else {
                        true
                    }
                } else {
                    true
                }
            } else {
                super.onKeyDown(keyCode, event)
            }
        }

        else -> {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?) = when (keyCode) {
        // Reached only because onKeyDown started tracking the back press; holding back closes the
        // activity.
        KeyEvent.KEYCODE_BACK -> {
            this@MainActivity.finish()
            true
        }

        else -> {
            super.onKeyLongPress(keyCode, event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The keep-screen-on flag is set before super.onCreate, so the window keeps the screen on
        // from creation onward.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            // Collects screen events while the activity is at least CREATED; the empty collector
            // only drains non-null events and does nothing with them.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.screenState.events.filterNotNull().collect { }
            }
        }

        // settings is read here only after super.onCreate, and the key-log overlay needs both the
        // debug switch and showKeyLog.
        if ((settings as UserSettings).debugOptions.enabled && (settings as UserSettings).debugOptions.showKeyLog) {
            keyLogDrawable = KeyLogDrawable(this)
            binding.body.foreground = keyLogDrawable
        }

        val noNetwork = binding.noNetwork
        // Keeps the no-network banner above the system bars by giving it their bottom inset as a
        // margin.
        ViewCompat.setOnApplyWindowInsetsListener(noNetwork) { view, insets ->
            view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            }
            insets
        }

        networkManager.networkAvailable.onEach { available ->
            binding.noNetwork.visibility = if (available) View.GONE else View.VISIBLE
        }.launchIn(lifecycleScope)

        // When the service reports UiControl.None, the activity finishes.
        ottService.uiControl.onEach { activeUiControl ->
            if (activeUiControl is OttService.UiControl.None) {
                this@MainActivity.finish()
            }
        }.launchIn(lifecycleScope)

        val navController = (supportFragmentManager.findFragmentById(R.id.main) as NavHostFragment)
            .navController

        // A host starting with "zaltato" (case-sensitive) opens the main fragment with optional
        // preselected ids. Any other URI is handed to the player as a URL. With no data, the
        // graph's own start destination is used.
        val data = intent.data
        if (data != null) {
            val navGraph =
                navController.navInflater.inflate(R.navigation.nav_graph)
            Log.d("MainActivity", "INTENT DATA $data")
            if (data.host != null && data.host!!.startsWith("zaltato", false)) {
                navGraph.setStartDestination(R.id.mainFragment)
                val bundle = Bundle()
                // Only channel_id and list_id are read. Values that do not parse as Long are
                // dropped, so channel_id=abc adds no preselect_channel, and other parameter names
                // are ignored.
                for (paramName in data.queryParameterNames) {
                    when (paramName) {
                        "channel_id" -> {
                            val channelId = data.getQueryParameter(paramName)
                            channelId?.toLongOrNull()?.let { id ->
                                bundle.putLong("preselect_channel", id.toLong())
                            }
                        }

                        "list_id" -> {
                            val channelListId = data.getQueryParameter(paramName)
                            channelListId?.toLongOrNull()?.let { id ->
                                bundle.putLong("preselect_list", id.toLong())
                            }
                        }
                    }
                }
                // The bundle becomes the arguments of the start destination chosen above.
                navController.setGraph(navGraph, bundle)
            } else {
                navGraph.setStartDestination(R.id.media_player)
                val bundle = Bundle().apply {
                    // The whole URI string is passed as the player URL, whatever its scheme.
                    putString("player_data_url", data.toString())
                }
                Log.d("MainActivity", "PLAY URI $bundle")
                navController.setGraph(navGraph, bundle)
            }
        } else {
            navController.setGraph(
                navController.navInflater.inflate(R.navigation.nav_graph), null)
        }

        // Each non-null emission opens the what's-new screen on top of the current destination;
        // null emissions are skipped.
        whatsNew.newVersion.onEach {
            it ?: return@onEach

            navController.navigate(R.id.whatsNewFragment)
        }.launchIn(lifecycleScope)

        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // System bars start hidden; InsetsListener receives the same controller for later inset
        // changes.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        window.decorView.setOnApplyWindowInsetsListener(
            InsetsListener(windowInsetsController)
        )

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()

        // Stops the sleep timer while the activity is paused; onResume starts it again.
        mainHandler.removeCallbacksAndMessages(null)

        // The checks run in a fixed order: picture-in-picture mode or a running PlayerService
        // leaves playback and the surface untouched. After that, finishing releases the surface,
        // and only then can a picture-in-picture playback state skip the pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) {
            return
        }

        if (isPlayerServiceRunning()) {
            return
        }

        if (this.isFinishing) {
            // When the activity is finishing, the surface is released and the video view is
            // detached from its parent before the final pause.
            playerSurfaceControl.releaseSurface()
            (binding.video.parent as ViewGroup?)?.removeView(binding.video)
        }

        if ((playerStates as PlayerSurfaceControl).state is PipPlaybackState) {
            return
        }

        (playerControl as PlayerSurfaceControl).pause(false)
    }

    override fun onResume() {
        super.onResume()

        // Idle playback is not resumed, so a player that was never started stays stopped.
        if (!(playerStates as PlayerSurfaceControl).state.isIdle()) {
            (playerControl as PlayerSurfaceControl).resume(false)
        }

        resetSleepTimer()
    }

    override fun onStop() {
        super.onStop()

        (playerControl as PlayerSurfaceControl).isActivityStarted = false
        // Stopping always drops the dialog and releases the surface, even when playback continues
        // elsewhere.
        activeDialog?.cancel()
        activeDialog = null

        playerSurfaceControl.releaseSurface()

        // A running PlayerService or a picture-in-picture state keeps playback and the media
        // session alive. Otherwise the service is told the activity is hidden, playback pauses and
        // the session is released.
        if(isPlayerServiceRunning()) {
            return
        }

        if ((playerStates as PlayerSurfaceControl).state is PipPlaybackState) {
            return
        } else {
            ottService.isActivityVisible = false
            (playerControl as PlayerSurfaceControl).pause(false)
            mediaSessionHelper?.let { it.session.release() }
            mediaSessionHelper = null
        }
    }

    override fun onStart() {
        super.onStart()

        // Counterpart of onStop: the activity is marked visible and started again.
        ottService.isActivityVisible = true
        binding.video.visibility = View.VISIBLE
        (playerControl as PlayerSurfaceControl).isActivityStarted = true

        if(isPlayerServiceRunning()) {
            // Playback handed to the background service is stopped when the activity comes back to
            // the foreground.
            stopService(Intent(this, PlayerService::class.java))
        }
    }

    override fun onPictureInPictureRequested(): Boolean {
        // Always accepts the system's picture-in-picture request.
        return true
    }

    /** Back from picture-in-picture, playback is no longer shown there. */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Clears the player's inPip flag on leaving picture-in-picture.
        if (!isInPictureInPictureMode) {
            (playerStates as PlayerSurfaceControl).inPip = false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The view model gets the new orientation before super handles the change.
        viewModel.screenState.setOrientation(newConfig.orientation)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Restarts the inactivity countdown: all pending callbacks are removed, then, if auto sleep is
     * enabled, a single exit is posted 10,800,000 ms later. Called on every key, touch and resume.
     */
    fun resetSleepTimer() {
        with(mainHandler) {
            removeCallbacksAndMessages(null)
            if ((settings as UserSettings).autoSleep.enabled) { // Automatic Sleep After Inactivity Time Out
                postDelayed(
                    {
                        // If PlayerService is running when the timer fires, nothing happens and no
                        // new timer is posted until the next key, touch or resume.
                        if (!isPlayerServiceRunning()) {
                            exitProcess(0)
                        }
                    }, 10800000L
                ) // 3 hours
            }

        }
    }

    /**
     * Scans the running services for PlayerService's class name; if the lookup throws any
     * exception, the service is reported as not running.
     */
    fun isPlayerServiceRunning(): Boolean {
        return try {
            val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (PlayerService::class.java.name == service.service.className) {
                    return true
                }
            }
            false
        } catch (e: Exception) {
            false
        }
    }

}
