package tv.zaltato.android.internal

import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.account.ZaltatoMeAccount
import tv.zaltato.android.AppSingleton
import account.ZaltatoAccount

/**
 * Gets the account a new ZaltatoMe token for the OTT service (blocking, so callers switch to
 * Dispatchers.IO). False when the account gets none.
 */
fun checkAccount(account: ZaltatoAccount): Boolean {
    val token = ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).getTokenBlocking(account.name, ZaltatoMeAccount.APP_OTT, false)
        ?: return false
    account.token = token
    return true
}
