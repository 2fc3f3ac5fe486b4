/*
 * Reselects the current account through Auth and does nothing when none is set.
 */
package tv.zaltato.android.internal

internal class ReselectAccountCoroutine {

    suspend fun run() {
        Auth.currentAccount?.let {
            Auth.selectAccount(it)
        }
    }
}
