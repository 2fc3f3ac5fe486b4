/*
 * Runs RefreshFcmCoroutine for the account on the IO dispatcher and waits for its result, then
 * requests the current Firebase Messaging token and gives both the account and that result to an
 * FcmTokenListener once the token task completes.
 */
package tv.zaltato.android.internal

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import appcore.FcmTokenListener
import account.ZaltatoAccount

suspend fun selectAccount(account: ZaltatoAccount) {


    val token  = withContext(Dispatchers.IO) {
        RefreshFcmCoroutine(account).run()
    }

    synchronized(FirebaseMessaging::class.java) {
        FirebaseApp.getInstance().get(FirebaseMessaging::class.java)
    }
        .token
        .addOnCompleteListener(FcmTokenListener(account,token))
}
