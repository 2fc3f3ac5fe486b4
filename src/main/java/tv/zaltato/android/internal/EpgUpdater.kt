/*
 * Downloads programme-guide data over HTTP with the app's shared client and parses the JSON
 * replies. getTimes returns each channel's update time, and getChannel returns the programme items
 * of one channel. Both map the configured or device language to one of three values and block the
 * calling thread during the call. Neither throws: a failed status, a missing body or any error is
 * logged and gives null.
 */
package tv.zaltato.android.internal

import android.util.Log
import androidx.annotation.Keep
import java.util.Locale
import org.json.JSONObject
import okhttp3.Request
import tv.zaltato.android.AppSingleton as App
import appcore.AppConfig

@Keep
class EpgUpdater {

    /**
     * One getTimes entry: the channel id parsed from a JSON key, paired with that channel's "time"
     * value.
     */
    @Keep
    class ChannelUpdateTime(val id: Int, val time: Int)

    /**
     * Returns one item per element of the reply's "data" array, in array order, so on success
     * every slot is filled despite the nullable type. Each item must carry every field read below,
     * since one missing or mistyped field raises a JSON error that discards the whole channel.
     */
    @Keep
    fun getChannel(channelId: Int): Array<EpgItem?>? {
        try {
            val httpClient = App.getHttpClient()
            // currentLang may not be set yet
            val lang = try {
                AppConfig.currentLang
            } catch (ex: UninitializedPropertyAccessException) {
                // Uses the device locale's language code; for example "de" yields "de", which the
                // mapping below sends as uk.
                Locale.getDefault().language
            }
            // Languages other than en and ru fall back to uk
            val request = Request.Builder()
                .url(
                    "https://cache.tvprovider.example/epg_channel?id=$channelId&lang=${
                        when (lang) {
                            "en" -> "en"
                            "ru" -> "ru"
                            else -> "uk"
                        }
                    }"
                )
                .build()
            // execute() blocks until the reply arrives, so the caller must run this off the main
            // thread.
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string()
                // The body is read fully into a string first, because the stream cannot be read
                // after close.
                response.close()

                if (body != null) {
                    val jsonData = JSONObject(body)
                    val items = jsonData.getJSONArray("data")
                    val length = items.length()
                    val epgItems = arrayOfNulls<EpgItem>(length)
                    for (i in 0 until length) {
                        val item = items.getJSONObject(i)
                        val tags = item.getJSONArray("tags")
                        // The channel id comes from the argument, not from the JSON item.
                        epgItems[i] = EpgItem(
                            item.getInt("id"),
                            item.getInt("start"),
                            item.getInt("stop"),
                            item.getString("title"),
                            item.getString("text"),
                            item.getInt("genre"),
                            IntArray(tags.length()) { index ->
                                tags.getInt(index)
                            },
                            item.getInt("prog_id"),
                            channelId,
                            item.getInt("year"),
                            item.getInt("pg"),
                            item.getJSONArray("country").let {
                                Array(it.length()) { index ->
                                    it.getString(index)
                                }
                            }
                        )
                    }
                    return epgItems
                }
            } else {
                response.close()
                Log.e("Epg Updater", "Get Hashes response = ${response.code}")
            }
        } catch (ex: Exception) {
            Log.e(
                "Epg Updater",
                "Get Hashes ${ex.javaClass.simpleName}: ${ex.message}"
            )
        }
        return null
    }

    /**
     * Lowers the calling thread to minimum priority and never restores it; a failure to change the
     * priority is ignored. Each top-level key of the reply must be a numeric channel id, or toInt
     * throws and the whole result is null.
     */
    @Keep
    fun getTimes(): Array<ChannelUpdateTime>? {
        try {
            if (Thread.currentThread().priority > Thread.MIN_PRIORITY) {
                Thread.currentThread().priority = Thread.MIN_PRIORITY
            }
        } catch (ex: Exception) {
        }
        try {
            val httpClient = App.getHttpClient()
            // currentLang may not be set yet
            val lang = try {
                AppConfig.currentLang
            } catch (ex: UninitializedPropertyAccessException) {
                Locale.getDefault().language
            }
            // Languages other than en and ru fall back to uk
            val request = Request.Builder()
                .url(
                    "https://cache.tvprovider.example/epg_channel?get=hash&lang=${
                        when (lang) {
                            "en" -> "en"
                            "ru" -> "ru"
                            else -> "uk"
                        }
                    }"
                )
                .build()

            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string()
                response.close()

                if (body != null) {
                    val jsonData = JSONObject(body)
                    val dict = ArrayList<ChannelUpdateTime>()
                    val iter = jsonData.keys()
                    while (iter.hasNext()) {
                        val key = iter.next()
                        val channelId = key.toInt()
                        val ch = jsonData.getJSONObject(key)
                        val updateTime = ch.getInt("time")
                        dict.add(ChannelUpdateTime(channelId, updateTime))
                    }
                    return dict.toTypedArray()
                }
            } else {
                // Only the status code is logged, and it is still readable after close.
                response.close()
                Log.e("Epg Updater", "Get Hashes response = ${response.code}")
            }
        } catch (ex: Exception) {
            Log.e(
                "Epg Updater",
                "Get Hashes ${ex.javaClass.simpleName}: ${ex.message}"
            )
        }
        return null
    }

    companion object {
        const val TAG = "Epg Updater"
    }
}
