package appcore

import android.content.SharedPreferences
import tv.zaltato.android.internal.Playlist

/** Rebuilds the K3 channel list when a setting of the app changes. */
object SettingsObserver : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        Playlist.makeList()
    }
}
