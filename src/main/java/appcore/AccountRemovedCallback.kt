package appcore

import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import tv.zaltato.android.internal.Auth
import account.ZaltatoAccount

/** Hands the accounts left to the callback once the account manager has removed one. */
class AccountRemovedCallback(private val callback: (Array<ZaltatoAccount>?) -> Unit) : AccountManagerCallback<Boolean> {
    override fun run(future: AccountManagerFuture<Boolean>?) {
        callback(Auth.getAccounts())
    }
}
