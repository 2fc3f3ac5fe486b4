/*
 * Builds the settings tree once in init from AppConfig and tracks the page shown through root.
 * Each add takes the next id from lastId, links the new entry to the page that adds it, and runs
 * the builder on it. Ids therefore follow the init block depth-first, and link leads back up to
 * the parent page. select moves root down to a child page or up along link, and getEntries lists a
 * page's children.
 */
package settings

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.AppUpdater
import tv.zaltato.android.R
import appcore.AppConfig

/**
 * The K3 settings tree: entries with a type (1 a disabled note, 2 a sub-page, 3 an action, 4 a
 * choice in its [SettingsEntry.link] group, 5 a switch); a page lists the children of its entry.
 * Every entry's [SettingsEntry.link] is the page that holds it; the choices and switches start from
 * the settings of [AppConfig.values].
 */
class SettingsModel {
    /** A row as the settings list shows it. */
    class SettingsEvent(
        val id: Long,
        val type: Int,
        val title: String,
        val description: String,
        val enabled: Boolean,
        val checked: Boolean
    )

    /**
     * Inner, so that add can number entries from the model's shared lastId.
     */
    inner class SettingsEntry(
        val id: Long,
        val type: Int,
        val titleRes: Int,
        val titleArg: Any? = null,
        val description: Any? = null,
        var checked: Boolean = false,
        var link: SettingsEntry? = null
    ) {
        private val children = ArrayList<SettingsEntry>()

        val model: SettingsModel get() = this@SettingsModel

        fun children(): List<SettingsEntry> = children

        /** Adds an entry to this page, then lets [build] fill it when it is a page itself. */
        fun add(type: Int, titleRes: Int, checked: Boolean = false, description: Any? = null, build: SettingsEntry.() -> Unit = {}) {
            // The pre-increment gives the first entry id 1 and leaves 0 to the root. also(build)
            // fills a child before its later siblings are added. For example, playback gets 1,
            // bitrate 2, its five choices 3 to 7, and background 8.
            children.add(SettingsEntry(++lastId, type, titleRes, null, description, checked, this).also(build))
        }
    }

    private var lastId = 0L

    /** The page shown. */
    var root = SettingsEntry(0, 2, R.string.settings_title)

    /** The title of the page shown. */
    val title: Int get() = root.titleRes

    fun getEntries(entry: SettingsEntry): List<SettingsEntry> = entry.children()

    /** Opens the sub-page [id] of the page shown, or with a negative id its parent; false when there is none. */
    fun select(id: Long): Boolean {
        // At the top page link is null, so a negative id returns false and root stays. A positive
        // id opens only a type 2 child of the page shown; an action, choice or switch with that id
        // is not opened.
        val page = if (id < 0) root.link else root.children().find { it.id == id && it.type == 2 }
        if (page != null) root = page
        return page != null
    }

    init {
        val values = AppConfig.values
        root.add(2, R.string.settings_playback_title) {
            add(2, R.string.settings_playback_bitrate_title) {
                // Each choice is checked by comparing the stored bitrate with it, so at most one
                // of the five starts checked. A value that none of them names leaves all five
                // unchecked.
                add(4, R.string.settings_playback_bitrate_adaptive_title, values.bitrate == "")
                add(4, R.string.settings_playback_bitrate_min_title, values.bitrate == "eco")
                add(4, R.string.settings_playback_bitrate_std_title, values.bitrate == "sd")
                add(4, R.string.settings_playback_bitrate_hight_title, values.bitrate == "hq")
                add(4, R.string.settings_playback_bitrate_max_title, values.bitrate == "max")
            }
            add(2, R.string.settings_playback_background_title) {
                add(4, R.string.settings_playback_background_disable_title, values.playbackBackground.value == "")
                add(4, R.string.settings_playback_background_status_title, values.playbackBackground.value == "status")
                add(4, R.string.settings_playback_background_window_title, values.playbackBackground.value == "window")
            }
            add(5, R.string.settings_playback_background_auto_title, values.backgroundAuto.value)
            add(5, R.string.settings_playback_autooff_title, values.autoClose)
            add(2, R.string.settings_mobile_title) {
                add(4, R.string.settings_mobile_request_title, values.mobileData.value == "request")
                add(4, R.string.settings_mobile_always_title, values.mobileData.value == "always")
                add(4, R.string.settings_mobile_no_title, values.mobileData.value == "no")
            }
            add(5, R.string.settings_player_cache_title, values.cache)
            add(5, R.string.settings_player_okhttp, values.okhttp)
        }
        root.add(2, R.string.settings_display_title) {
            add(2, R.string.settings_display_lang_title) {
                add(4, R.string.settings_display_lang_def_title, AppConfig.language.isNullOrEmpty())
                add(4, R.string.settings_display_lang_uk_title, AppConfig.language == "uk")
                add(4, R.string.settings_display_lang_ru_title, AppConfig.language == "ru")
                add(4, R.string.settings_display_lang_en_title, AppConfig.language == "en")
            }
            add(2, R.string.settings_app_theme_title) {
                // The theme is stored as a style resource id, defaulting to AppTheme, so with
                // nothing stored the dark choice is checked. Any other stored id leaves both
                // unchecked.
                val theme = AppConfig.preferences.getInt("theme", R.style.AppTheme)
                add(4, R.string.settings_app_theme_title_dark, theme == R.style.AppTheme)
                add(4, R.string.settings_app_theme_title_light, theme == R.style.AppThemeTEST)
            }
            add(5, R.string.settings_display_size_title, values.largeInterface)
        }
        root.add(2, R.string.settings_app_notif_title) {
            add(5, R.string.settings_app_notif_favorite_title, values.notifications.favorite)
            add(5, R.string.settings_app_notif_bookmark_title, values.notifications.bookmark)
        }
        root.add(2, R.string.settings_control_title) {
            add(5, R.string.settings_control_back_toggle, values.toggleChannelBack)
            add(5, R.string.settings_control_dpad_title, values.directChannelSwitch)
            add(5, R.string.settings_control_filter_channel_title, values.skipFilterChannels)
            add(5, R.string.settings_control_lock, values.showLockButton)
        }
        // This page exists only when debug is on at construction. Without it, every later id is
        // three lower (the page and its two switches), so ids can differ between builds.
        if (values.debug.enabled) root.add(2, R.string.settings_debug_title) {
            add(5, R.string.settings_debug_info_title, values.debug.info)
            add(5, R.string.settings_debug_alpha_title, values.debug.alpha)
        }
        root.add(2, R.string.settings_app_title) {
            add(3, R.string.settings_app_update_epg_title)
            add(3, R.string.settings_app_ver_update_title, description = AppUpdater.description)
            // The version name is read from the package manager once, when the model is built.
            add(3, R.string.settings_app_ver_number_title, description = AppSingleton.getAppContext().let { it.packageManager.getPackageInfo(it.packageName, 0).versionName })
            add(3, R.string.settings_app_docs_abon_title)
            add(3, R.string.settings_app_docs_policy_title)
            add(3, R.string.settings_app_exit_title, description = R.string.settings_exit_descr)
        }
    }
}
