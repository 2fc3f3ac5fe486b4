package user

import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.AuthObserver

/** The Hilt generation's user, handing on to the main version's sign-in (Auth). */
class User @Inject constructor() {
    /** Auth's state: the current one, then each change. */
    val state: Flow<Auth.States?> = callbackFlow {
        trySend(Auth.state)
        val observer = object : AuthObserver {
            override fun onAuthStateChanged(state: Auth.States) {
                trySend(state)
            }
        }
        Auth.registerObserver(observer)
        awaitClose { Auth.unregisterObserver(observer) }
    }
}
