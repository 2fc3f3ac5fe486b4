package tv.zaltato.android.internal

import api.Account
import childlock.ChildLock
import common.AppConfig
import common.AuthState
import common.ProgressProvider

internal class ChangeProfileCoroutine constructor(private val account: Account) {

    suspend fun run() {
        // switch to the first profile that is not the current one
        account.profiles()?.let {
            for (item in it) {
                if (item.id != account.profileId) {
                    account.login = ""
                    account.password = ""
                    account.profileId = item.id
                    account.profileName = item.name
                    break
                }
            }
        }
        // Only a true result applies the account; null or false leaves preferences, keys, state
        // and currentAccount untouched.
        Auth.selectAccountInternal(account)?.let {
            if (it) {
                AppConfig.preferences.edit()?.putString("accountName", account.name)?.apply()
                Auth.setNativeKey(account.key)
                ChildLock.key = account.key
                ProgressProvider.key = account.key
                Auth.currentAccount = account
                Auth.setState(AuthState.WAIT)
            }
        }
    }

}
