package ui

import javax.inject.Provider
import prefs.SettingsEntryPoint
import settings.Settings
import settings.UserSettings

/** The app's component (Hilt generates it): it hands out the settings through their entry point. */
class HE_Base_GeneratedComponentManager : SettingsEntryPoint {
    val settingsProvider: Provider<Settings> = Provider { UserSettings() }
}
