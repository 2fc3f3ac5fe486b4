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
 * The reply is the Megogo envelope (result, message, data); data holds the film list.
 */
class ApiClient {

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun loadMegogoCatalog(): ApiResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(CATALOG_URL).build()
            AppSingleton.getHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext ApiResult.Error("Error Megogo catalog ${response.code}: ${response.message}")
                val reply = json.decodeFromString(MegogoReply.serializer(), response.body?.string().orEmpty())
                if (reply.data.isEmpty()) return@withContext ApiResult.Error(reply.message.ifEmpty { reply.result })
                ApiResult.Success(json.decodeFromString(Videos.serializer(), reply.data).video_list)
            }
        } catch (t: Exception) {
            ApiResult.Error("${t.javaClass.simpleName}: ${t.message}")
        }
    }

    companion object {
        const val CATALOG_URL = "https://get.streamhost.example/megogo/catalog"
    }
}
