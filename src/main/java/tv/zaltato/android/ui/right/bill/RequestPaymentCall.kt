/*
 * Sends requestPayment to the LiqPay manager with type and value as its two arguments, on the IO
 * dispatcher, and returns the response unchecked.
 */
package tv.zaltato.android.ui.right.bill

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.zaltato.android.internal.Auth
import rpc.ApiRequest.ApiResponse

internal suspend fun BillLayout.requestPaymentCall(type: Int, value: String?): ApiResponse = withContext(Dispatchers.IO) {
    val c = Auth.createSecondaryRequest()
    c.call("Purse/LiqPayPaymentManager", "requestPayment", arrayOf(type, value))

    c.execute()
}
