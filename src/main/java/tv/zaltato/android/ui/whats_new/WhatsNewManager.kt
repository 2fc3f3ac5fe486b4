package tv.zaltato.android.ui.whats_new

import android.content.Context
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R

/**
 * What's new in this version: [newVersion] holds the app's version name on the starts after an
 * update until the what's-new text is loaded, null otherwise (the last version shown is kept in the
 * preferences).
 */
class WhatsNewManager @Inject constructor(private val context: Context) {
    private val versionName: String = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    private val mutableNewVersion = MutableStateFlow(versionName.takeIf { it != AppSingleton.getPreference().getString(SHOWN_VERSION, null) })
    val newVersion: StateFlow<String?> = mutableNewVersion.asStateFlow()

    /** The what's-new text of this version; it counts as shown from now on. */
    suspend fun load(): String {
        AppSingleton.getPreference().edit().putString(SHOWN_VERSION, versionName).apply()
        mutableNewVersion.value = null
        return context.getString(R.string.whats_new_text, versionName)
    }

    private companion object {
        const val SHOWN_VERSION = "whats_new.shown_version"
    }
}
