package tv.zaltato.android.internal

import android.net.Uri
import org.json.JSONObject
import tv.zaltato.android.data.NetHelper
import account.ZaltatoAccount

/**
 * Asks the list server whether the account's key is still valid (blocking, so callers switch to
 * Dispatchers.IO): false when the server answers with an error or not at all.
 */
fun checkKeyCoroutine(account: ZaltatoAccount): Boolean {
    val answer = NetHelper.getJSON("https://play.tvportal.example/getList?key=" + Uri.encode(account.key)) ?: return false
    return !JSONObject(answer).has("error")
}
