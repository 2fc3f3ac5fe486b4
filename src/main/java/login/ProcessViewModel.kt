package login

import android.app.Activity
import androidx.lifecycle.ViewModel
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import me.zaltato.android.classes.ZaltatoMeCallback
import me.zaltato.android.ZaltatoMeSdk
import tv.zaltato.android.activity.WaitActivity
import tv.zaltato.android.data.Auth
import user.User

/**
 * The sign-in process: each way of signing in goes through the main version's ZaltatoMe SDK (its
 * account manager flow, shown over [activity]), and the account it gives is then signed in (Auth).
 */
class ProcessViewModel @Inject constructor(val user: User) : ViewModel() {
    /** The screen that signs in; the account manager shows the SDK's wait screen over it. */
    var activity: Activity? = null

    private val result = MutableSharedFlow<Result<String>>(replay = 1)

    /** Each sign-in's outcome: the account's name, or the SDK's error. */
    val authResult: SharedFlow<Result<String>> = result.asSharedFlow()

    internal suspend fun signIn(start: (Activity, ZaltatoMeCallback) -> Unit) {
        val host = activity ?: return result.emit(Result.failure(IllegalStateException("No activity to sign in over")))
        val outcome = suspendCancellableCoroutine { continuation ->
            start(host, object : ZaltatoMeCallback {
                override fun onSuccess(data: String?) = continuation.resume(Result.success(data.orEmpty()))
                override fun onError(error: String?) = continuation.resume(Result.failure(Exception(error)))
                override fun onCancel(info: String?) = continuation.resume(Result.failure(Exception(info ?: "Cancelled")))
            })
        }
        outcome.onSuccess { Auth.login(it) }
        result.emit(outcome)
    }
}

suspend fun ProcessViewModel.authPassword(login: String, password: String) =
    signIn { activity, callback -> ZaltatoMeSdk.LogInZaltato(activity, WaitActivity::class.java, login, password, callback) }

suspend fun ProcessViewModel.authFacebook(token: String) =
    signIn { activity, callback -> ZaltatoMeSdk.LogInFacebook(activity, WaitActivity::class.java, token, callback, false) }

suspend fun ProcessViewModel.authGoogle(code: String) =
    signIn { activity, callback -> ZaltatoMeSdk.LogInGoogle(activity, WaitActivity::class.java, code, callback, false) }

suspend fun ProcessViewModel.authIp() =
    signIn { activity, callback -> ZaltatoMeSdk.LogInIp(activity, WaitActivity::class.java, callback) }

/** Signs in with an account already on the device. */
suspend fun ProcessViewModel.authAccount(id: String) = signIn { _, callback -> callback.onSuccess(id) }
