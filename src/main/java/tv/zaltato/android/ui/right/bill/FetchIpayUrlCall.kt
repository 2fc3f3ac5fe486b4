/*
 * Asks the iPay card manager for a page URL on the IO dispatcher. The method is chosen by iPay
 * status exactly as in fetchAddIpayUrlCall.
 */
package tv.zaltato.android.ui.right.bill

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.zaltato.android.internal.Auth
import rpc.ApiRequest.ApiResponse

internal suspend fun BillLayout.fetchIpayUrlCall(url: String?): ApiResponse = withContext(Dispatchers.IO) {
    val c = Auth.createSecondaryRequest()
    val method = when (viewModel.iPayStatus.value) {
        BillModel.IPayStatus.EXPIRED -> "getAddCardUrl"
        BillModel.IPayStatus.UNREGISTERED -> "getInviteUrl"
        else -> "getRegisterUrl"
    }

    // The success and error addresses are fixed. The url argument is the language code that
    // inviteIpayTask passes, "ua" or "ru".
    c.call("Purse/IPayCardManager", method, arrayOf("http://success_android_app", "http://error_android_app", url))

    c.execute()
}
