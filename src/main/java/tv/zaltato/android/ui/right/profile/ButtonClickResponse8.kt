/*
 * Executes the given API request and returns its response unchanged.
 */
package tv.zaltato.android.ui.right.profile

import rpc.ApiRequest

suspend fun buttonClickResponse8(
    api: ApiRequest
): ApiRequest.ApiResponse {
    return api.execute()
}
