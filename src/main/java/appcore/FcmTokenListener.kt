package appcore

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import tv.zaltato.android.firebase.ZaltatoFirebaseMessagingService
import account.ZaltatoAccount

/** Sends the Firebase token to the server when the server asked for it (refresh_fcm). */
class FcmTokenListener(private val account: ZaltatoAccount, private val refresh: Boolean) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (refresh && task.isSuccessful) {
            ZaltatoFirebaseMessagingService().sendFirebaseToken(task.result)
        }
    }
}
