package rpc

import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeMethod
import tv.zaltato.android.AppSingleton
import vc.ZaltatoAccount

/**
 * One batch of ZaltatoMe RPC calls of an account: kind 1 to the ZaltatoMe API, 2 to the cabinet, 3
 * to the TV cabinet. It hands on to the main SDK (ZaltatoMeSdk → ZaltatoMeNetwork); send blocks,
 * so it runs off the main thread. params are the sign-in values that the account keeps.
 */
class ApiRequest(private val kind: Int, private val account: ZaltatoAccount?, private val params: Map<String, String>? = null) {
    private val methods = ArrayList<ZaltatoMeMethod>()

    fun call(service: String, method: String, params: Array<out Any?>?): ApiRequest {
        methods.add(ZaltatoMeMethod(service, method, params))
        return this
    }

    /** The answers in call order, or null when none could be read. */
    fun send(): ApiResponse? {
        val results = ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).methodsBlocking(account?.name, kind, methods.toTypedArray()) ?: return null
        val failed = results.firstOrNull { it == null || !it.status }
        return ApiResponse(failed == null, results.map { ApiResponse.Item(it?.result ?: "") }, failed?.error ?: "")
    }
}

class ApiResponse(val ok: Boolean, val items: List<Item>, val error: String) {
    class Item(val json: String)
}
