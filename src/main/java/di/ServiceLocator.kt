package di

import android.content.Context
import ui.HE_Base_GeneratedComponentManager

/** Hands out the app component as one of its entry points (what Hilt's EntryPoints.get does). */
object ServiceLocator {
    private val component = HE_Base_GeneratedComponentManager()

    fun <T> get(context: Context, entryPoint: Class<T>): T = entryPoint.cast(component)
}
