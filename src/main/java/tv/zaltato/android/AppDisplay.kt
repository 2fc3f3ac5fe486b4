package tv.zaltato.android

import android.content.Context
import tv.zaltato.android.v2.data.Versions

/**
 * The K3 app's members on the main application (AppSingleton): its updater and its interface
 * scale.
 */
object AppUpdater {
    /** 1 while a check the user asked for runs, else 0. */
    var stateValue = 0

    /** Asks the main version's Versions whether a newer release is out. */
    fun reload() {
        Versions.check(object : Versions.CheckCallback {
            override fun onSuccess() {
                stateValue = 0
            }

            override fun onError() {
                stateValue = 0
            }
        })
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
