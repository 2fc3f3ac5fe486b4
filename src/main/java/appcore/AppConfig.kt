package appcore

import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import java.util.Locale
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Data
import tv.zaltato.android.internal.Auth
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.data.Settings

/** The K3 app settings: the main app's preferences and language (AppSingleton). */
object AppConfig {
    val preferences: SharedPreferences get() = AppSingleton.getPreference()

    /** The language chosen in the settings, or null when the system language is used. */
    val language: String? get() = preferences.getString("settings.display.lang", null)

    /** The language the app runs in. */
    val currentLang: String get() = AppSingleton.getLang()

    /** The locale the app formats dates and numbers in. */
    fun getLocale(): Locale = AppSingleton.getLocale()

    /** The settings the server may change. */
    val values = AppSettingsValues()

    class AppSettingsValues {
        val screenshotConfig = ScreenshotConfig()

        /** The account's avatar address, for the views that show it. */
        val avatar = MutableLiveData<String>()

        /** Whether the settings button shows a badge; [Badge.onChange] hears each change. */
        val settingsBadge = Badge()

        /** Whether the player's controls are locked (the lock button is then hidden). */
        var controlLocked = false

        val features = Features()

        /** The amounts a payment may take, in kopecks. */
        val billLimits = BillLimits()

        /** The services' period slider: its power-scale exponent and the period it starts on, in days. */
        val range = ValueRange()

        /** Switching channels up and down walks the list backwards (the main version's remote setting). */
        val invertChannelOrder: Boolean get() = Settings.isReverseDpad

        /** Back on the dashboard waits for a second press (the catch-up dashboard; a server flag). */
        var enableCatchUp2 = false

        /** How many lists of their own a user may make; no limit unless the server sets one. */
        var maxCustomLists = Int.MAX_VALUE

        val billing = Billing()
        val services = Services()
        val bonus = Bonus()

        /** Where the devices' pictures are: a format taking the device type (the main version's devices setting). */
        val deviceImage = DeviceImage()
        /** The developer mode (five taps on the version) and its options. */
        val debug = Debug()

        /** The stream quality: "" adaptive, "eco", "sd", "hq" or "max" (the main version's bitrate setting). */
        val bitrate: String get() = BITRATES.entries.firstOrNull { it.value == preferences.getString("settings.play.bitrate", "adaptive") }?.key ?: ""

        fun setBitrate(value: String) {
            preferences.edit().putString("settings.play.bitrate", BITRATES[value] ?: value).apply()
        }

        /** Play in the background: "", "status" (a notification) or "window" (the main version's back-play setting). */
        val playbackBackground = Choice("settings.display.backPlay", mapOf("" to "no", "status" to "status", "window" to "alert"))

        /** Play on mobile data: "request", "always" or "no" (the main player's setting). */
        val mobileData = Choice("setting.mobile.network", mapOf("request" to "request", "always" to "allways", "no" to "no"))

        val backgroundAuto = Switch("setting_background_auto", false)
        val notifications = Notifications()
        var autoClose = preferences.getBoolean("setting_auto_close", true)
        var largeInterface = preferences.getBoolean("setting_large_interface", false)
        var okhttp = preferences.getBoolean("setting_player_okhttp", false)
        var toggleChannelBack = preferences.getBoolean("setting_toggle_channel_back", false)
        var directChannelSwitch = preferences.getBoolean("setting_direct_channel_switch", true)
        var skipFilterChannels = preferences.getBoolean("setting_skip_filter_channels", false)
        var showLockButton = preferences.getBoolean("setting_show_lock_button", true)

        /** Whether the player keeps what it loaded in its cache. */
        var cache = preferences.getBoolean("setting_player_cache", true)
            private set

        fun setCache(value: Boolean) {
            cache = value
            preferences.edit().putBoolean("setting_player_cache", value).apply()
        }

        class ValueRange(val exponent: Float = 2f, val initialValue: Float = 30f) {
            /** A service card the server styles: its colour until its image ([Image.url]) is loaded into [Image.bitmap]. */
            class Value(val color: Int, val image: Image, val showScreens: Boolean? = null)

            class Image(val url: String, var bitmap: Bitmap? = null)
        }

        /** The player shows the catch-up list even on channels without an archive. */
        var archiveAlways = false
    }

    class DeviceImage {
        val url: String get() = Data.getInstance().getSetting("devices", "images") as? String ?: ""
    }

    class BillLimits(val min: Int = 100, val max: Int = 500000)

    /** The balance section is shown unless the account pays through a partner (the main version's partner mode). */
    class Billing {
        val enabled: Boolean get() = !MeData.isPartnerMode()
    }

    /** The services' cards the server styles, by packet id, and whether the cards show their screens. */
    class Services(val cards: Map<String, AppSettingsValues.ValueRange.Value> = emptyMap(), val showScreens: Boolean = true)

    /** The bonus account's title in each language the server names. */
    class Bonus(val titles: Map<String, String> = emptyMap())

    class Badge {
        var onChange: (() -> Unit)? = null
        var isShown = false
            set(value) {
                field = value
                onChange?.invoke()
            }
    }

    /** How often a live channel screenshot is reloaded, in ms (as the main version's now-playing card). */
    class ScreenshotConfig(val refreshDelay: Long = 10000L)

    /** Favourite marks on channels and programmes, on unless the server turns them off. */
    class Features(var favoritesEnabled: Boolean = true)

    /** Sets the language of the settings; "" follows the system's. */
    fun setLanguage(value: String) {
        preferences.edit().putString("settings.display.lang", value.ifEmpty { null }).apply()
    }

    class Debug {
        var enabled = preferences.getBoolean("setting_debug", false)
        var info = preferences.getBoolean("setting_debug_info", false)
        var alpha = preferences.getBoolean("setting_debug_alpha", false)
    }

    /** A choice stored in a preference of the main version, under the main version's names ([names]). */
    class Choice(private val key: String, private val names: Map<String, String>) {
        val value: String get() = names.entries.firstOrNull { it.value == preferences.getString(key, null) }?.key ?: names.keys.first()

        fun set(value: String) {
            preferences.edit().putString(key, names[value] ?: value).apply()
        }
    }

    class Switch(private val key: String, private val default: Boolean) {
        val value: Boolean get() = preferences.getBoolean(key, default)

        fun set(value: Boolean) {
            preferences.edit().putBoolean(key, value).apply()
        }
    }

    /** Push messages for a favourite's and a bookmark's programme, kept for each device. */
    class Notifications {
        private val deviceId get() = Auth.deviceId
        val favorite: Boolean get() = preferences.getBoolean("setting_notif_favorite_$deviceId", true)
        val bookmark: Boolean get() = preferences.getBoolean("setting_notif_bookmark_$deviceId", true)

        fun setFavorite(value: Boolean, deviceId: String) {
            preferences.edit().putBoolean("setting_notif_favorite_$deviceId", value).apply()
        }

        fun setBookmark(value: Boolean, deviceId: String) {
            preferences.edit().putBoolean("setting_notif_bookmark_$deviceId", value).apply()
        }
    }

    /** The K3 quality names and the main version's. */
    private val BITRATES = mapOf("" to "adaptive", "eco" to "min", "sd" to "std", "hq" to "hight", "max" to "max")
}
