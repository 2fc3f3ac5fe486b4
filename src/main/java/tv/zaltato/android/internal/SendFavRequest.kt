/*
 * Sends a blocking GET through the app's shared OkHttp client and logs any status other than 200;
 * `use` closes the response, and exceptions reach the caller.
 */
package tv.zaltato.android.internal

import android.util.Log
import okhttp3.Request
import tv.zaltato.android.AppSingleton as App

suspend fun sendFavRequest(url: String) {
    val client = App.getHttpClient()

    val request = Request.Builder().apply {
        url(url)
    }.build()

    client.newCall(request).execute().use { response ->
        if (response.code != 200) {
            Log.e("FAV G|T", "not 200")
        }
    }
}
