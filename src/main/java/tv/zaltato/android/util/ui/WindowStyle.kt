package tv.zaltato.android.util.ui

import android.app.Activity
import tv.zaltato.android.v2.utils.V2Helper

/**
 * The app's window style for a full-screen activity: screen kept on, system bars hidden
 * (V2Helper.hideSystemUi, as Main sets it).
 */
object WindowStyle {
    fun setup(activity: Activity) = V2Helper.hideSystemUi(activity)
}
