/*
 * Logs one error-level TEST message tagged with the class's simple name.
 */
package tv.zaltato.android.v2.ui.settings

import android.util.Log

class SettingsMethods {

    fun getDevelop() {
        Log.e(javaClass.simpleName, "TEST")
    }

}
