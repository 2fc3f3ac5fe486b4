/*
 * Executes an already built link request; activityResultCoroutine calls it on Dispatchers.IO.
 */
package tv.zaltato.android.ui.right.profile

import rpc.ApiRequest

suspend fun linkGoogleAccountCoroutine(req: ApiRequest): ApiRequest.ApiResponse = req.execute()
