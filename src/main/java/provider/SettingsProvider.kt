package provider

import settings.Settings

/** Hands the player's options the settings they follow. */
class SettingsProvider(val settings: Settings)
