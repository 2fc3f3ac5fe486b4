package settings

import tv.zaltato.android.AppSingleton

/**
 * The Hilt generation's settings, a thin view over the main version's preferences
 * (AppSingleton.getPreference(), under the keys of res/xml/settings.xml).
 */
open class Settings {
    protected val preferences get() = AppSingleton.getPreference()

    /** Set when the error screen is left to sign in: the next start opens the sign-in screen once. */
    var autoOpenAuth: Boolean
        get() = preferences.getBoolean("settings.autoOpenAuth", false)
        set(value) = preferences.edit().putBoolean("settings.autoOpenAuth", value).apply()
}

/** The user's settings, grouped as the settings screen shows them. */
class UserSettings : Settings() {
    val display = Display()
    val autoHide = AutoHide()

    inner class Display {
        /** The navigation bar setting ("hide", the default, "dark" or "show"). */
        val hideSystemUi: Boolean get() = preferences.getString("setting.system.navbar", "hide") == "hide"
    }

    inner class AutoHide {
        /** How long the player's controls stay after the last input, in ms (5 s unless set). */
        val delay: Long get() = preferences.getLong("settings.autoHide.delay", 5000L)
    }
}
