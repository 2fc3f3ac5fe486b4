package rpc

import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeMethod
import okhttp3.Request
import okhttp3.RequestBody
import tv.zaltato.android.AppSingleton
import account.ZaltatoAccount

/**
 * One batch of ZaltatoMe RPC calls of an account: kind 1 to the ZaltatoMe API, 2 to the cabinet, 3
 * to the TV cabinet. It hands on to the main SDK (ZaltatoMeSdk → ZaltatoMeNetwork); execute
 * blocks, so it runs off the main thread. params are the sign-in values that the account keeps.
 */
class ApiRequest(private val kind: Int, private val account: ZaltatoAccount?, params: Map<String, String>? = null) {
    class ApiResponse(val success: Boolean, val items: List<Item>, val error: String) {
        class Item(val value: String)

        /** The error, under the name the forms read it by. */
        val message get() = error
    }

    private val methods = ArrayList<ZaltatoMeMethod>()

    /** The method's parameters: one array of them, single values, or a lone null for none. */
    fun call(service: String, method: String, vararg params: Any?): ApiRequest {
        val list = params.singleOrNull().let { if (params.size == 1 && it == null) emptyArray() else it as? Array<*> ?: params }
        methods.add(ZaltatoMeMethod(service, method, list.map { it }.toTypedArray()))
        return this
    }

    /** [call] in the form the forms write it. */
    fun add(service: String, method: String, vararg params: Any?) = call(service, method, *params)

    /** The answers of [execute], under the name the profile form reads them by. */
    val response: ApiResponse get() = execute()

    /**
     * Posts [body] to [url] with the account's token (header "Authorization"); the answer's text, or
     * null when it failed. Blocks; [retries] more tries after a failure.
     */
    fun post(body: RequestBody, url: String, retries: Int): String? {
        val request = Request.Builder().url(url).post(body).apply { account?.let { header("Authorization", it.token) } }.build()
        repeat(retries + 1) {
            try {
                AppSingleton.getHttpClient().newCall(request).execute().use { if (it.isSuccessful) return it.body?.string() }
            } catch (e: java.io.IOException) {
            }
        }
        return null
    }

    /** The answers in call order; not a success when any call failed or none could be read. */
    fun execute(): ApiResponse {
        val results = ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).methodsBlocking(account?.name, kind, methods.toTypedArray())
            ?: return ApiResponse(false, emptyList(), "no answer")
        val failedAt = results.indexOfFirst { it == null || !it.status }
        return ApiResponse(failedAt < 0, results.map { ApiResponse.Item(it?.result ?: "") }, if (failedAt < 0) "" else results[failedAt]?.error ?: "no answer")
    }
}
