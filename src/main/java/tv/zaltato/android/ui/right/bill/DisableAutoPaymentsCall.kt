/*
 * Turns automatic payments off on the server: one disableAutoPayments request is built, executed
 * on the IO dispatcher, and its response returned.
 */
package tv.zaltato.android.ui.right.bill

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.zaltato.android.internal.Auth
import rpc.ApiRequest.ApiResponse

internal suspend fun disableAutoPaymentsCall(): ApiResponse = withContext(Dispatchers.IO) {
    val c = Auth.createSecondaryRequest()
    c.call("Purse/LiqPayPaymentManager", "disableAutoPayments", null)
    c.execute()
}
