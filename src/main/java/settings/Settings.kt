package settings

import android.content.SharedPreferences
import android.content.pm.PackageManager
import java.util.function.Supplier
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Auth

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
    val channelListSettings = ChannelListSettings()

    inner class ChannelListSettings {
        /** The channel list's size ("normal" or "big"). */
        val option = java.util.function.Supplier { preferences.getString("settings.display.listType", "normal").orEmpty() }
    }
    val autoHide = AutoHide()
    val debugOptions = DebugOptions()
    val autoSleep = AutoSleep()

    /** The app's own language, empty for the system's. */
    val appLanguage: String get() = preferences.getString("settings.display.lang", null).orEmpty()

    /** These settings again after each change of a preference. */
    val changes: Flow<UserSettings> get() = settingsChanges.map { this }

    /** The programme row's time offset, ms; read when asked. */
    val epgOffset: StateFlow<Supplier<Long>> = MutableStateFlow(Supplier { preferences.getLong("settings.epg.offset", 0L) })

    /** What the player's picture-in-picture button does ("pip" where the device has it); empty: no button. */
    val pipAction: StateFlow<String>
        get() = MutableStateFlow(preferences.getString("settings.pipAction", null) ?: if (AppSingleton.getAppContext().packageManager
            .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) "pip" else "")

    /** The system language the app last started with. */
    var currentLanguage: String
        get() = preferences.getString("settings.currentLanguage", "").orEmpty()
        set(value) = preferences.edit().putString("settings.currentLanguage", value).apply()

    /** The user's screen density, null for the display's own. */
    val dpi: Int? get() = preferences.getInt("settings.display.dpi", 0).takeIf { it > 0 }

    inner class DebugOptions {
        /** The developer settings are on. */
        val enabled: Boolean get() = preferences.getBoolean("settings.developer", false)
        val showKeyLog: Boolean get() = preferences.getBoolean("settings.debug.keyLog", false)
    }

    inner class AutoSleep {
        /** The app closes after hours without input ("auto", the default, or "off"). */
        val enabled: Boolean get() = preferences.getString("settings.autooff", "auto") == "auto"
    }

    inner class Display {
        /** The navigation bar setting ("hide", the default, "dark" or "show"). */
        val hideSystemUi: Boolean get() = preferences.getString("setting.system.navbar", "hide") == "hide"
    }

    inner class AutoHide {
        /** How long the player's controls stay after the last input, in ms (5 s unless set). */
        val delay: Long get() = preferences.getLong("settings.autoHide.delay", 5000L)
    }

    /** The player's audio down-mix to stereo: [AudioDownMix.value] as last read or set. */
    val audioDownMix = AudioDownMix()

    inner class AudioDownMix {
        val preferences: SharedPreferences get() = this@UserSettings.preferences
        var value: Boolean = preferences.getBoolean("setting_player_audio_down_mix", false)
    }

    val player = PlayerSettings()

    inner class PlayerSettings {
        /** How long the media player's row waits before it loads, in ms. */
        val rowDelay = LongPreference("settings.player.rowDelay", 0L)
    }

    /** A number the preferences hold under [key]. */
    inner class LongPreference(private val key: String, private val default: Long) {
        fun get() = preferences.getLong(key, default)
    }

    /** The key of each setting changed, while collected. */
    val settingsChanges: Flow<String> get() = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key != null) trySend(key) }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /** The user signed in: the account that Auth signed in. */
    val userManager = UserManager()

    class UserManager {
        val account = Account()
    }

    class Account {
        /** A number that tells the signed-in account (the hash of its name; 0 with none). */
        fun signal(): Long = Auth.getAccountName()?.hashCode()?.toLong() ?: 0L
    }

    val services = Services()

    inner class Services {
        val slider = Slider()

        /** The services' period slider: its scale's power and its first value, in days. */
        inner class Slider {
            val curve: Float get() = preferences.getFloat("settings.services.slider.curve", 1f)
            val initialValue: Int get() = preferences.getInt("settings.services.slider.initialValue", 30)
        }
    }

    val config = Config()

    inner class Config {
        val images = Images()

        inner class Images {
            /** The address of an image, with %s for its key. */
            val urlTemplate: String get() = preferences.getString("settings.images.urlTemplate", null) ?: "%s"
        }
    }
}

/** The settings as injected: the user's settings. */
typealias SettingsImpl = UserSettings
