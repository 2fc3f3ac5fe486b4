package uc

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import java.util.Locale
import tv.zaltato.android.AppSingleton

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
    val values = Values()

    class Values {
        val screenshotConfig = ScreenshotConfig()

        /** The account's avatar address, for the views that show it. */
        val avatar = MutableLiveData<String>()

        /** Whether the settings button shows a badge; [Badge.onChange] hears each change. */
        val settingsBadge = Badge()

        /** Whether the player's controls are locked (the lock button is then hidden). */
        var controlLocked = false

        /** The features the server turns on or off. */
        val features = Features()
    }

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
