package prefs

/** The entry point to the settings for classes read before injection (the activity's base context). */
interface SettingsEntryPoint
