/*
 * Requests a fresh account key from the auth endpoint. It posts the account's token, an analytics
 * client id, device details and a build version as JSON. On success the returned key is stored on
 * the account and saved through saveToken. An expired or unknown token triggers checkAccount and a
 * recursive retry with the next attempt number, up to the limit; other failures go to the current
 * activity's onError, and the function returns false.
 */
package tv.zaltato.android.internal

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.zaltato.android.AppSingleton as App
import appcore.AppConfig
import account.ZaltatoAccount

/**
 * Starting at attempt 1, requests go out with attemp 1, 2 and 3; a retry only happens while attemp
 * is below this value.
 */
private const val MAX_UPDATE_KEY_ATTEMPTS = 3

suspend fun updateKey(account: ZaltatoAccount, attemp: Int): Boolean {
    val data = JSONObject()
    data.put("auth_token", account.token)
    data.put("key", "")
    val tracker = (App.getAppContext().applicationContext as App).getDefaultTracker(App.getAppContext())
    val analytics_cid = AppConfig.preferences.getString("analytics_cid", null)
    val cid: String = tracker.get("&cid")
    // The stored id is rewritten when it is missing or differs from the tracker's, so the
    // preference always matches what is sent.
    if (analytics_cid == null || cid != analytics_cid) {
        AppConfig.preferences.edit().putString("analytics_cid", cid).apply()
    }
    data.put("analytics_cid", cid)
    data.put("google_client_id", AppConfig.preferences.getString("uid", null))
    data.put("version", 22041301);
    data.put("device_id", Auth.deviceId)
    data.put("device_brand", Build.BRAND)
    data.put("device_model", Build.MODEL)
    var responseJson: JSONObject? = null

    val response = Auth.postJson("https://auth.streaming.example/app", data.toString())
    if (response.code == 200) {
        // A missing body leaves responseJson null, so the function falls through to return false.
        response.body?.apply {
            responseJson = JSONObject(string())
        } ?: Auth.currentActivity?.onError("UpdateKey Response body NULL")
    } else {
        Auth.currentActivity?.onError("UpdateKey Response = ${response.code}")
    }
    // Closing here releases the connection on every path; the body has already been read into
    // responseJson.
    response.close()
    responseJson?.let {
        if (it.getBoolean("status")) {
            account.key = it.getJSONObject("result").getString("key")
            saveToken(account)
            return true
        } else {
            val err = it.getString("error")
            // When the limit is reached, even a token error goes to onError; if checkAccount
            // returns false, false is returned without any error report.
            if ((err.contains("Token expired") || err.contains("can not be found")) && attemp < MAX_UPDATE_KEY_ATTEMPTS) {
                // Retry with the next attempt once the account has been refreshed
                if (withContext(Dispatchers.IO) { checkAccount(account) }) {
                    return updateKey(account, attemp + 1)
                }
            } else Auth.currentActivity?.onError("Error update Key: $err")
        }
    }
    return false
}
