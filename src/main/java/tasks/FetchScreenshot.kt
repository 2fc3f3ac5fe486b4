package tasks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.Request
import tv.zaltato.android.AppSingleton

/** Downloads a channel screenshot with the app's HTTP client; null when the request or the decoding fails. */
fun fetchScreenshot(url: String): Bitmap? = try {
    AppSingleton.getHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
        response.body?.takeIf { response.isSuccessful }?.byteStream()?.let { BitmapFactory.decodeStream(it) }
    }
} catch (e: Exception) {
    null
}
