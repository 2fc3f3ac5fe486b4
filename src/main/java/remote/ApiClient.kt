package remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.megogo.Videos
import tv.zaltato.android.megogo.ApiResult as MegogoReply

/**
 * The dashboard's Megogo catalogue, fetched with the app's HTTP client from the dashboard's server.
 * Each reply is the Megogo envelope (result, message, data); data holds the answer.
 */
class ApiClient {

    suspend fun loadMegogoCatalog(): ApiResult =
        when (val result = megogoRequest("$MEGOGO_URL/catalog") { json.decodeFromString(Videos.serializer(), it).video_list }) {
            is LoadResult.Success -> ApiResult.Success(result.value)
            is LoadResult.Error -> ApiResult.Error(result.message)
        }

    companion object {
        const val MEGOGO_URL = "https://get.streamhost.example/megogo"

        val json = Json { ignoreUnknownKeys = true }

        /** GETs [url] and hands the envelope's data to [parse]; an empty data is the envelope's error. */
        suspend fun <T> megogoRequest(url: String, parse: (String) -> T): LoadResult<T> = withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).build()
                AppSingleton.getHttpClient().newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext LoadResult.Error("Error Megogo ${response.code}: ${response.message}")
                    val reply = json.decodeFromString(MegogoReply.serializer(), response.body?.string().orEmpty())
                    if (reply.data.isEmpty()) LoadResult.Error(reply.message.ifEmpty { reply.result })
                    else LoadResult.Success(parse(reply.data))
                }
            } catch (t: Exception) {
                LoadResult.Error("${t.javaClass.simpleName}: ${t.message}")
            }
        }
    }
}
