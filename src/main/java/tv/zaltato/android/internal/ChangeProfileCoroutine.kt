/*
 * Switches the account to another of its profiles and, when selecting it succeeds, makes it the
 * active account everywhere. The login and password are blanked before the profile fields change.
 * After selection, the account's key goes to the native layer, ChildLock and ProgressProvider, and
 * the WAIT state is set last.
 */
package tv.zaltato.android.internal

import appcore.AppConfig
import appcore.AppState as AuthState
import appcore.ProgressProvider
import account.ZaltatoAccount as Account
import player.ChildLock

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
        // The account is selected even if no other profile was found. A null or false result
        // leaves every global untouched.
        Auth.selectAccountInternal(account)?.let {
            if (it == true) {
                AppConfig.preferences.edit()?.putString("accountName", account.name)?.apply()
                Auth.nativeUpdateKey(account.key)
                ChildLock.key = account.key
                ProgressProvider.key = account.key
                Auth.currentAccount = account
                Auth.setState(AuthState.WAIT)
            }
        }
    }

}
