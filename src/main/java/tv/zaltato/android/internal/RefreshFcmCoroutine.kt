/*
 * Posts device and display details tagged with the account's key to the deviceInfo endpoint and
 * returns the server's refresh_fcm flag. Display fields are added only when Auth.currentActivity
 * is set. Any exception, a non-200 code or an empty body gives false.
 */
package tv.zaltato.android.internal

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import tv.zaltato.android.data.Auth.DevInfo as DisplayMetricsInfo
import account.ZaltatoAccount as Account

internal class RefreshFcmCoroutine constructor(private val account: Account) {

    suspend fun run(): Boolean {
        try {
            val obj = JSONObject()
            obj.put("key", account.key)
            obj.put("device_id", Auth.deviceId)
            obj.put("brand", Build.BRAND)
            obj.put("model", Build.MODEL)
            obj.put("version", Build.VERSION.RELEASE)
            obj.put("app_version", 22041301)
            obj.put("abi", JSONArray(Build.SUPPORTED_ABIS))

            // The display block only fills obj, and its result is dropped. jsonStr is obj's text
            // whether or not display fields were added.
            val jsonStr = (Auth.currentActivity as Activity?)?.let {
                DisplayMetricsInfo(it).apply {
                    obj.put("width", width)
                    obj.put("height", height)
                    openGLESInformation?.let {
                        // The GPU model is taken from the second entry, so at least two entries
                        // are required.
                        if (it.size >= 2) {
                            obj.put("gpu_model", it[1])
                        }
                    }
                    obj.put("text_density", text_density)
                    obj.put("display_density", display_density)
                    obj.put("min_side_dp", min_side_dp)
                    obj.put("tv_mode", (it.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
                    obj.put("density_dpi", density_dpi)
                    obj.put("xdpi", xdpi)
                    obj.put("ydpi", ydpi)
                    // The value is converted to Float through its text, for example 5.5 becomes
                    // "5.5" and then 5.5f.
                    obj.put("display_inches", screenInches.toString().toFloat())
                }
            }.let {
                obj.toString()
            }

            val response = Auth.postJson("https://user.tvservice.example/deviceInfo", jsonStr)
            // The body is read before the response is closed and parsed afterwards.
            val body = if (response.code == 200) response.body?.string() else null
            response.close()
            body?.let {
                // A missing or non-boolean refresh_fcm throws, is logged below, and gives false.
                return JSONObject(it).getBoolean("refresh_fcm")
            }
        } catch (e: Exception) {
            Log.e("DevInfo", "Send error " + e.javaClass.simpleName + ": " + e.message)
        }
        return false
    }

}
