package tv.zaltato.android.internal

import rpc.ApiRequest
import account.ZaltatoAccount

/**
 * Fetches the account's TV profiles and keeps them in the account (ZaltatoAccount.profiles).
 * Null when the TV cabinet does not answer with them.
 */
fun fetchAccounts(account: ZaltatoAccount): List<ZaltatoAccount.Profile>? {
    val response = ApiRequest(3, account).call("Account/AccountSwitch", "getAvailableAccounts", null).execute()
    if (!response.success) return null
    account.put("profiles", response.items[0].value)
    return account.profiles()
}
