package tv.zaltato.android.ui.right.profile

import android.content.Context
import tv.zaltato.android.AppSingleton

/** The profile form's statistics events, sent through the app's analytics. */
object StatManager {
    fun sendStatEvent(context: Context, event: String, once: Boolean = false) {
        AppSingleton.sendEvent("profile", event, if (once) "once" else null)
    }
}
