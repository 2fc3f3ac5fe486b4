package uc

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import java.util.Locale
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Data

/** The K3 app settings: the main app's preferences and language (AppSingleton). */
object AppConfig {
    val preferences: SharedPreferences get() = AppSingleton.getPreference()

    /** The language chosen in the settings, or null when the system language is used. */
    val language: String? get() = preferences.getString("settings.display.lang", null)

    /** The language the app runs in. */
    val currentLang: String get() = AppSingleton.getLang()

    /** The locale the app formats dates and numbers in. */
    fun getLocale(): Locale = AppSingleton.getLocale()

    fun locale() = getLocale()

    /** The settings the server may change. */
    val values = Values()

    class Values {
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

        /** Where the devices' pictures are: a format taking the device type (the main version's devices setting). */
        val deviceImage = DeviceImage()
    }

    class DeviceImage {
        val url: String get() = Data.getInstance().getSetting("devices", "images") as? String ?: ""
    }

    class BillLimits(val min: Int = 100, val max: Int = 500000)

    class ValueRange(val exponent: Float = 2f, val initialValue: Float = 30f)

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
}
