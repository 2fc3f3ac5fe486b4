package tv.zaltato.android.ui.right.profile

import org.json.JSONArray
import org.json.JSONObject
import rpc.ApiRequest

/** A response as the profile form reads it: {"success", "items", "error"}. */
fun ApiRequest.ApiResponse.getSafeString(): String =
    JSONObject().put("success", success).put("items", JSONArray(items.map { it.value })).put("error", error).toString()

/** Reads this text as a response; [onError] gets it when it is no response. */
inline fun <reified T : BaseResponse, E : BaseResponse> String.parseResponse(onError: (E) -> Nothing): T = try {
    BaseResponse(JSONObject(this)) as T
} catch (e: org.json.JSONException) {
    @Suppress("UNCHECKED_CAST")
    onError(BaseResponse(JSONObject().put("error", e.message)) as E)
}

/** A server answer: whether it succeeded ([a]), each call's result ([b]) and the error ([c]). */
open class BaseResponse(json: JSONObject) {
    /** One call's result: its text [a], [b] when it is "true". */
    class Item(val a: String) {
        val b get() = a == "true"
    }

    constructor(response: ApiRequest.ApiResponse) : this(JSONObject(response.getSafeString()))

    val a = json.optBoolean("success")
    val b = json.optJSONArray("items")?.let { items -> List(items.length()) { Item(items.getString(it)) } }.orEmpty()
    val c: String = json.optString("error")

    /** The answer as name/value pairs; [3] is the error. */
    val errorInfo get() = arrayOf("success", a.toString(), "error", c)
}

typealias BooleanResponse = BaseResponse
typealias StringResponse = BaseResponse
typealias BooleanDuo = BaseResponse
typealias StringDuo = BaseResponse
