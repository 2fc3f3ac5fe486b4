/*
 * Hosts the settings screen as a stack of sliding pages inside a FrameLayout, driven by a
 * SettingsModel whose current root supplies each page's title and items. List clicks reach
 * handleItemClick, which either asks the model to change its root and calls pushPage to inflate
 * and animate a new page over the old one, or applies the chosen option to AppConfig and related
 * app services and refreshes the list. Page transitions run through three chained Runnables: a
 * pre-draw hook, a posted slide, and an end action that removes the old page. While attached it
 * observes the updater's description; on detach it reloads playlist metadata and EPG if the
 * normalized language changed.
 */
package tv.zaltato.android.ui.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Process
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.Observer
import util.RoundedDrawable
import com.google.android.material.snackbar.Snackbar
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.applyDisplay
import tv.zaltato.android.displaySettings
import tv.zaltato.android.updater
import tv.zaltato.android.MainActivity
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.internal.Playlist
import appcore.AppConfig
import settings.SettingsModel
import player.ChildLock
import java.util.Locale

class SettingsLayout constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * The page currently shown; onFinishInflate sets the first one and pushPage replaces it, while
     * the previous page stays a child until its slide-out ends.
     */
    lateinit var view: View
    /**
     * Single source of the navigation state: its root decides the page title, the listed items and
     * whether a back button appears.
     */
    val model = SettingsModel()
    // any language other than en/ru falls back to uk
    var language = (AppConfig.language ?: Locale.getDefault().language).let {
        // Computed once at construction: with no saved language and a device locale of "de" this
        // yields "uk", and onDetachedFromWindow compares the same normalization against this
        // snapshot.
        when (it) {
            "en", "ru", "uk" -> it
            else -> "uk"
        }
    }
    /**
     * Timestamp in milliseconds of the last tap on the version item, used with tapCount to detect
     * a rapid tap sequence.
     */
    var lastTapTime: Long = 0
    var tapCount = 0

    /**
     * Always returning true consumes every touch that reaches this layout, so touches do not fall
     * through to views underneath the settings screen.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean = true

    /** Shows the updater's result (the update entry's description) when its check ends. */
    private val updateObserver = Observer<String> { view.findViewById<SettingsView>(R.id.settingsView).refresh(false) }

    /**
     * Each attach focuses the current page's list and registers the update observer; the observer
     * is forever-scoped, so the matching removal in onDetachedFromWindow is what releases this
     * layout from the updater.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        view.findViewById<SettingsView>(R.id.settingsView).requestFocus()
        App.INSTANCE.updater.description.observeForever(updateObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        App.INSTANCE.updater.description.removeObserver(updateObserver)

        // Re-runs the same en/ru/uk normalization as the language field; only a change between the
        // snapshot taken at construction and the current setting triggers the reloads, so leaving
        // the screen without changing language costs nothing.
        if (language != (AppConfig.language ?: Locale.getDefault().language).let {
                when (it) {
                    "en", "ru", "uk" -> it
                    else -> "uk"
                }
            }) {
            Playlist.reloadMeta()
            Epg.reload()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflated with attachToRoot false and added explicitly at the end, so the reference in
        // view is the page itself rather than this FrameLayout.
        view = LayoutInflater.from(context).inflate(R.layout.settings_layout, this, false)
        view.findViewById<TextView>(R.id.title).setText(model.title)

        val settingsView = view.findViewById<SettingsView>(R.id.settingsView)
        settingsView.items = model.root
        // The listener is a lambda capturing this layout, so clicks on the first page go through
        // the same companion handler as pages made later by pushPage.
        settingsView.clickListener = {
            handleItemClick(this, it)
        }
        addView(view)
    }

    /**
     * A null previous rect means focus was requested without a direction origin; it is redirected
     * to the current page's list and reported as taken even if the list refuses it.
     */
    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (previouslyFocusedRect == null) {
            view.findViewById<SettingsView>(R.id.settingsView).requestFocus(direction, previouslyFocusedRect)
            return true
        }
        return super.requestFocus(direction, previouslyFocusedRect)
    }

    /**
     * forward chooses the slide direction and select is handed to the new list as its
     * selectedIndex; handleItemClick passes false and -1, goBack passes true and the id of the
     * root being left.
     */
    fun pushPage(forward: Boolean, select: Long) {
        // The outgoing page is kept so the animation can slide it out and later remove it.
        val prev = view
        view = LayoutInflater.from(context).inflate(R.layout.settings_layout, this, false)
        view.findViewById<TextView>(R.id.title).setText(model.title)

        view.findViewById<ImageView>(R.id.back).apply {
            // Resolves the theme's colorMain attribute into a raw color and tints the back icon
            // with it.
            setColorFilter(PorterDuffColorFilter(TypedValue().also {
                context.theme.resolveAttribute(R.attr.colorMain, it, true)
            }.data, PorterDuff.Mode.SRC_ATOP))
            // The back button is only shown and wired when the new root has a link; otherwise it
            // keeps whatever visibility the layout file gives it.
            if (model.root.link != null) {
                visibility = VISIBLE
                background = RoundedDrawable(context, true)
                setOnClickListener {
                    goBack()
                }
            }
        }

        view.findViewById<SettingsView>(R.id.settingsView).apply {
            selectedIndex = select
            items = model.root
            clickListener = {
                handleItemClick(this@SettingsLayout, it)
            }
        }

        // Starts invisible and offset so nothing flashes at the final position before the slide
        // begins.
        view.alpha = 0f
        addView(view)

        // With a width of 900 px, forward gives dx = -300 (new page enters from the left, old page
        // leaves to +300) and not forward gives dx = 300 (enters from the right, old page leaves
        // to -300).
        val dx = (if (forward) -width / 3f else width / 3f)
        view.translationX = dx
        // The slide is deferred until just before the new page's first draw, when width and layout
        // are settled.
        OneShotPreDrawListener.add(view, StartAnimation(this, prev, dx))
    }

    /**
     * Remembers the current root's id, then asks the model to select -1; only when the model
     * reports a change is a page pushed, sliding in from the left with the remembered id
     * preselected. The Boolean result tells the caller whether anything happened.
     */
    fun goBack(): Boolean {
        return model.root.id.let { old ->
            model.select(-1).also {
                if (it) {
                    pushPage(true, old)
                }
            }
        }
    }

    /**
     * Runs once from the pre-draw listener and only posts the real animation, so it starts on a
     * later message of the main loop rather than inside the draw pass.
     */
    private class StartAnimation(private val layout: SettingsLayout, private val view: View, private val distance: Float) : Runnable {
        override fun run() {
            layout.post(SlideAnimation(layout, view, distance))
        }
    }

    private class SlideAnimation(private val layout: SettingsLayout, private val view: View, private val distance: Float) : Runnable {
        override fun run() {
            // layout.view is already the new page here, while the view field of this Runnable is
            // the outgoing one; both animations last 300 ms so they finish together.
            layout.view.animate().setDuration(300).translationX(0f).alpha(1f).start()
            // The outgoing page moves by the opposite of the entry offset and fades out, and is
            // removed only when its animation ends.
            view.animate().setDuration(300).translationX(-distance).alpha(0f).withEndAction(RemoveViewAction(layout, view)).start()
            (layout.view.findViewById<SettingsView>(R.id.settingsView)).requestFocus(View.FOCUS_DOWN, null)
        }
    }

    /**
     * Detaches the old page from the layout once it has fully faded, leaving a single page as a
     * child.
     */
    private class RemoveViewAction(private val layout: SettingsLayout, private val view: View) : Runnable {
        override fun run() {
            layout.removeView(view)
        }
    }

    companion object {
        const val INITIAL_STATE = 0

        /**
         * Dispatches a click by the event's type code: type 2 navigates into a page, type 3 runs a
         * one-off action, and any other type changes a setting on the current page. It is static
         * so the first page's listener and those built by pushPage share one path.
         */
        fun handleItemClick(layout: SettingsLayout, e: SettingsModel.SettingsEvent) {
            when (e.type) {
                2 -> {
                    // A new page is pushed only when the model accepts the selection, sliding in
                    // from the right with no preselected row.
                    if (layout.model.select(e.id)) {
                        layout.pushPage(false, -1)
                    }
                }
                3 -> {
                    // Actions are matched by their title resource, not by id, so a link whose
                    // titleRes matches none of the cases, or no child with that id, does nothing.
                    val link = layout.model.root.children().find { it.id == e.id }

                    when (link?.titleRes) {
                        R.string.settings_app_exit_title -> {
                            // Kills the app's own process immediately; nothing after this point in
                            // the app runs.
                            Process.killProcess(Process.myPid())
                        }
                        R.string.settings_app_update_epg_title -> {
                            Epg.reload()
                        }
                        R.string.settings_app_docs_abon_title -> {
                            val activity = (layout.context as MainActivity)
                            // The query parameter uses a narrower mapping than the language field:
                            // "en" and "ru" pass through and everything else, including "uk",
                            // becomes "uk".
                            activity.openUrl("https://provider.example/docs/contract/?lang=${(AppConfig.language ?: Locale.getDefault().language).let {
                                when (it) {
                                    "en", "ru" -> it
                                    else -> "uk"
                                }
                            }}")
                        }
                        R.string.settings_app_docs_policy_title -> {
                            val activity = (layout.context as MainActivity)
                            activity.openUrl("https://provider.example/privacy/?lang=${(AppConfig.language ?: Locale.getDefault().language).let {
                                when (it) {
                                    "en", "ru" -> it
                                    else -> "uk"
                                }
                            }}")
                        }
                        R.string.settings_app_ver_update_title -> {
                            // The state is set before reload is called; the result shows up later
                            // through updateObserver refreshing the list.
                            App.INSTANCE.updater.let {
                                it.stateValue = 1
                                it.reload()
                            }
                        }
                        R.string.settings_app_ver_number_title -> {
                            // five quick taps on the version toggle debug mode
                            if (layout.lastTapTime < System.currentTimeMillis() - 1000) {
                                // A tap more than one second after the previous one restarts the
                                // count at 0, each quicker tap adds one, so the toggle fires when
                                // the count reaches 5: the sixth tap in an unbroken quick run,
                                // with each gap under a second.
                                layout.tapCount = 0
                            } else {
                                layout.tapCount++
                            }
                            layout.lastTapTime = System.currentTimeMillis()
                            if (layout.tapCount >= 5) {
                                layout.tapCount = 0
                                // Flips debug mode in memory, persists it under "setting_debug"
                                // and confirms the new state with a short Snackbar on this layout.
                                AppConfig.values.let {
                                    it.debug.enabled = !it.debug.enabled
                                    AppConfig.preferences.edit().putBoolean("setting_debug", it.debug.enabled).apply()
                                    Snackbar.make(layout, if (it.debug.enabled) R.string.settings_debug_on else R.string.settings_debug_off, Snackbar.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }

                }
                else -> {
                    val settings = layout.model
                    val select = e.id
                    // A negative id selects the current root's link instead of a child; no match
                    // leaves entry null and nothing is changed or refreshed.
                    val entry = when {
                        select < 0 -> {
                            settings.root.link
                        }
                        else -> {
                            settings.root.children().find { it.id == select }
                        }
                    }
                    var modified = true

                    if (entry == null) {
                        modified = false
                    } else when (entry.type) {
                        // For type 4 entries, among the children of the entry's link only the one
                        // whose id equals the clicked id ends up checked and all others are
                        // cleared, then the entry's title decides which configuration value is
                        // written.
                        4 -> {
                            val value = entry.link!!
                            value.children().forEach {
                                it.checked = it.id == select
                            }
                            when (entry.titleRes) {
                                R.string.settings_playback_bitrate_adaptive_title -> AppConfig.values.setBitrate("")
                                R.string.settings_playback_bitrate_min_title -> AppConfig.values.setBitrate("eco")
                                R.string.settings_playback_bitrate_std_title -> AppConfig.values.setBitrate("sd")
                                R.string.settings_playback_bitrate_hight_title -> AppConfig.values.setBitrate("hq")
                                R.string.settings_playback_bitrate_max_title -> AppConfig.values.setBitrate("max")
                                R.string.settings_playback_background_disable_title -> AppConfig.values.playbackBackground.set("")
                                R.string.settings_playback_background_status_title -> AppConfig.values.playbackBackground.set("status")
                                R.string.settings_playback_background_window_title -> AppConfig.values.playbackBackground.set("window")
                                // These calls require a signed-in account, since currentAccount is
                                // dereferenced with !!.
                                R.string.settings_app_notif_favorite_off -> AppConfig.values.notifications.setFavorite(false, Auth.currentAccount!!.deviceId)
                                R.string.settings_app_notif_favorite_5 -> AppConfig.values.notifications.setFavorite(true, Auth.currentAccount!!.deviceId)
                                R.string.settings_app_notif_bookmark_off -> AppConfig.values.notifications.setBookmark(false, Auth.currentAccount!!.deviceId)
                                R.string.settings_app_notif_bookmark_5 -> AppConfig.values.notifications.setBookmark(true, Auth.currentAccount!!.deviceId)
                                R.string.settings_display_lang_def_title -> AppConfig.setLanguage("")
                                R.string.settings_display_lang_uk_title -> AppConfig.setLanguage("uk")
                                R.string.settings_display_lang_ru_title -> AppConfig.setLanguage("ru")
                                R.string.settings_display_lang_en_title -> AppConfig.setLanguage("en")
                                // The theme choice is saved as a style resource id, then the
                                // hosting activity is recreated so the new theme takes effect.
                                R.string.settings_app_theme_title_dark -> {
                                    AppConfig.preferences.edit().putInt("theme", R.style.AppTheme).apply()
                                    (layout.context as Activity).recreate()
                                }
                                R.string.settings_app_theme_title_light -> {
                                    AppConfig.preferences.edit().putInt("theme", R.style.AppThemeTEST).apply()
                                    (layout.context as Activity).recreate()
                                }

                                // Each mobile data choice is followed by ChildLock.refresh so that
                                // component picks up the new value.
                                R.string.settings_mobile_no_title -> {
                                    AppConfig.values.mobileData.set("no")
                                    ChildLock.refresh()
                                }
                                R.string.settings_mobile_always_title -> {
                                    AppConfig.values.mobileData.set("always")
                                    ChildLock.refresh()
                                }
                                R.string.settings_mobile_request_title -> {
                                    AppConfig.values.mobileData.set("request")
                                    ChildLock.refresh()
                                }
                            }
                        }
                        5 -> {
                            // For type 5 entries the checkmark is flipped first, and most branches
                            // copy the new checked state into AppConfig and persist it under a
                            // fixed preference key.
                            entry.checked = !entry.checked
                            when (entry.titleRes) {
                                R.string.settings_playback_autooff_title -> AppConfig.values.let {
                                    it.autoClose = entry.checked
                                    AppConfig.preferences.edit().putBoolean("setting_auto_close", it.autoClose).apply()
                                }
                                R.string.settings_playback_background_auto_title -> AppConfig.values.backgroundAuto.set(entry.checked)
                                R.string.settings_app_notif_favorite_title -> AppConfig.values.notifications.setFavorite(entry.checked, Auth.currentAccount!!.deviceId)
                                R.string.settings_app_notif_bookmark_title -> AppConfig.values.notifications.setBookmark(entry.checked, Auth.currentAccount!!.deviceId)
                                // This branch inverts the stored largeInterface value instead of
                                // reading entry.checked, applies scale displaySettings.base when
                                // large or 1.0 otherwise, then calls the activity's onBackPressed.
                                R.string.settings_display_size_title -> AppConfig.values.let {
                                    it.largeInterface = !it.largeInterface
                                    AppConfig.preferences.edit().putBoolean("setting_large_interface", it.largeInterface).apply()
                                    App.INSTANCE.run {
                                        displaySettings.scale = if (AppConfig.values.largeInterface) displaySettings.base else 1.0f
                                        applyDisplay(layout.context)
                                    }
                                    (layout.context as Activity).onBackPressed()
                                }
                                R.string.settings_debug_info_title -> AppConfig.values.let {
                                    it.debug.info = entry.checked
                                    AppConfig.preferences.edit().putBoolean("setting_debug_info", it.debug.info).apply()
                                }

                                // Turning this option on also triggers an updater reload; turning
                                // it off only persists the flag.
                                R.string.settings_debug_alpha_title -> AppConfig.values.let {
                                    it.debug.alpha = entry.checked
                                    AppConfig.preferences.edit().putBoolean("setting_debug_alpha", it.debug.alpha).apply()
                                    if (it.debug.alpha) {
                                        App.INSTANCE.updater.reload()
                                    }
                                }
                                // The cache and okhttp toggles both invert their stored value and
                                // then call ChildLock.reset.
                                R.string.settings_player_cache_title -> AppConfig.values.let {
                                    it.setCache(!it.cache)
                                    ChildLock.reset()
                                }
                                R.string.settings_player_okhttp -> AppConfig.values.let {
                                    it.okhttp = !it.okhttp
                                    AppConfig.preferences.edit().putBoolean("setting_player_okhttp", it.okhttp).apply()
                                    ChildLock.reset()
                                }
                                R.string.settings_control_back_toggle -> AppConfig.values.let {
                                    it.toggleChannelBack = entry.checked
                                    AppConfig.preferences.edit().putBoolean("setting_toggle_channel_back", it.toggleChannelBack).apply()
                                }
                                R.string.settings_control_dpad_title -> AppConfig.values.let {
                                    it.directChannelSwitch = entry.checked
                                    AppConfig.preferences.edit().putBoolean("setting_direct_channel_switch", it.directChannelSwitch).apply()
                                }
                                R.string.settings_control_filter_channel_title -> AppConfig.values.let {
                                    it.skipFilterChannels = entry.checked
                                    AppConfig.preferences.edit().putBoolean("setting_skip_filter_channels", it.skipFilterChannels).apply()
                                }
                                R.string.settings_control_lock -> AppConfig.values.let {
                                    it.showLockButton = entry.checked
                                    AppConfig.preferences.edit().putBoolean("setting_show_lock_button", it.showLockButton).apply()
                                }
                            }
                        }
                        else -> modified = false
                    }
                    // The title is only re-set on the language page, re-applying model.title after
                    // a language choice; the list is refreshed for any applied change.
                    if (modified) {
                        if (layout.model.root.titleRes == R.string.settings_display_lang_title) {
                            layout.view.findViewById<TextView>(R.id.title).setText(layout.model.title)
                        }
                        layout.view.findViewById<SettingsView>(R.id.settingsView)?.refresh(true)
                    }
                }
            }
        }
    }
}
