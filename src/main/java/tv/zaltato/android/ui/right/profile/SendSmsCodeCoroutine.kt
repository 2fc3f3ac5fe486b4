/*
 * Builds a phoneManager request that sends an SMS confirmation code to the given value, then
 * executes it and returns the response.
 */
package tv.zaltato.android.ui.right.profile

import kotlin.jvm.internal.Ref
import rpc.ApiRequest
import tv.zaltato.android.internal.Auth

suspend fun sendSmsCodeCoroutine(value: String, code: Ref.ObjectRef<String>): ApiRequest.ApiResponse {
    val request = Auth.createRequest()
    // code.element is read once, here, so a later change to the holder does not affect this
    // request.
    request.call("phoneManager", "sendSmsWithConfirmationCode", value, code.element)
    return request.execute()
}
