/*
 * Turns automatic payments on on the server: one enableAutoPayments request is built, executed on
 * the IO dispatcher, and its response returned.
 */
package tv.zaltato.android.ui.right.bill

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.zaltato.android.internal.Auth
import rpc.ApiRequest.ApiResponse

internal suspend fun enableAutoPaymentsCall(): ApiResponse = withContext(Dispatchers.IO) {
    val c = Auth.createSecondaryRequest()
    c.call("Purse/LiqPayPaymentManager", "enableAutoPayments", null)
    c.execute()
}
