/*
 * Requests a LiqPay card verification form in the app language, with a fixed success address, and
 * returns the server's response.
 */
package tv.zaltato.android.ui.right.bill

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.zaltato.android.internal.Auth
import appcore.AppConfig
import rpc.ApiRequest.ApiResponse
import java.util.Locale

internal suspend fun initCardVerificationCall(): ApiResponse = withContext(Dispatchers.IO) {
    val c = Auth.createSecondaryRequest()
    val language = AppConfig.language ?: Locale.getDefault().language

    // "uk" is sent as "ua", "en" and "ru" go through unchanged, and any other language falls back
    // to "ua". For example, "de" becomes "ua".
    val locale =
        when (language) {
            "uk" -> "ua"
            "en" -> "en"
            "ru" -> "ru"
            else -> "ua"
        }
    c.call(
        "Purse/LiqPayPaymentManager", "initCardVerification", arrayOf(
            locale,
            "http://success_android_app"
        )
    )

    c.execute()
}
