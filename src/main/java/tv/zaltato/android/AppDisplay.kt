package tv.zaltato.android

import android.content.Context
import androidx.lifecycle.MutableLiveData
import java.text.SimpleDateFormat
import java.util.Date
import tv.zaltato.android.v2.data.Versions

/**
 * The K3 app's members on the main application (AppSingleton): its updater and its interface
 * scale.
 */
object AppUpdater {
    /** 1 while a check the user asked for runs, else 0. */
    var stateValue = 0

    /**
     * What the settings' update entry shows, as the main version's settings do: the release ready
     * to install or when the last check ran; after a failed check, its error.
     */
    val description = MutableLiveData(describe())

    /** Asks the main version's Versions whether a newer release is out. */
    fun reload() {
        Versions.check(object : Versions.CheckCallback {
            override fun onSuccess() = done(describe())

            override fun issetNewVersion() = done(describe())

            override fun onError() = done("Error ${Versions.error}")
        })
    }

    private fun done(text: String) {
        stateValue = 0
        description.postValue(text)
    }

    private fun describe(): String = AppSingleton.getAppContext().run {
        if (Versions.releaseNumber > 19052001) getString(R.string.settings_app_version_number_update, Versions.releaseNumber)
        else getString(R.string.settings_app_version_update_description_last,
            SimpleDateFormat("dd MMMM yyyy HH:mm", AppSingleton.getLocale()).format(Date(Versions.lastChecking)))
    }
}

/** The interface scale: [scale] is applied, [base] is the large interface's. */
class DisplaySettings(var base: Float, var scale: Float)

private val displayScale = DisplaySettings(1.25f, 1f)

val AppSingleton.updater get() = AppUpdater

val AppSingleton.displaySettings get() = displayScale

/** Applies the scale: the main version's layout size (1280x720 at scale 1) shrinks by it. */
fun AppSingleton.applyDisplay(context: Context) {
    AppSingleton.getPreference().edit()
        .putInt("scale_width", (1280 / displayScale.scale).toInt())
        .putInt("scale_height", (720 / displayScale.scale).toInt())
        .apply()
    AppSingleton.updateScale()
}
