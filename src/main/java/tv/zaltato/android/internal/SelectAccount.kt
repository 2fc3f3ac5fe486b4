package tv.zaltato.android.internal

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uc.FcmTokenListener
import vc.Account2

suspend fun selectAccount(account: Account2) {


    // The token is refreshed on the IO dispatcher first so the listener receives it together with
    // the account.
    val token  = withContext(Dispatchers.IO) {
        refreshFcmCoroutine(account)
    }

    // Locking on the class serializes concurrent getInstance calls.
    synchronized(FirebaseMessaging::class.java) {
        FirebaseMessaging.getInstance(FirebaseApp.getInstance())
    }
        .token
        .addOnCompleteListener(FcmTokenListener(account,token))
}
