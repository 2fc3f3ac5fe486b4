/*
 * Hands the account's key to ChildLock.saveKey in a coroutine on the main dispatcher and returns
 * without waiting for it.
 */
package tv.zaltato.android.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import account.ZaltatoAccount
import player.ChildLock

fun saveToken(account: ZaltatoAccount) {
    CoroutineScope(Dispatchers.Main).launch {
        ChildLock.saveKey(account.key)
    }
}
