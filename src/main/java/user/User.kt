package user

import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.account.ZaltatoMeAccount
import tv.zaltato.android.AppSingleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.AuthObserver

/** The Hilt generation's user, handing on to the main version's sign-in (Auth). */
class User @Inject constructor() {
    val stats = Stats()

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

    /** The signed-in account's name (null signed out): the current one, then each change. */
    val profile: Flow<String?> get() = state.map { Auth.getAccountName() }.distinctUntilChanged()

    /** The users signed in on this device: the account manager's ZaltatoMe accounts, the current one first-class ([ProfileInfo.default]). */
    suspend fun allProfiles(): Profiles = withContext(Dispatchers.IO) {
        val sdk = ZaltatoMeSdk.getInstance(AppSingleton.getAppContext())
        Profiles(sdk.accounts.map { account ->
            val nick = sdk.getValueFromAccount(account.name, ZaltatoMeAccount.KEY_USER_NAME) ?: account.name
            Profile(Profile.Info(account.name), Profile.ProfileInfo(nick, account.name == Auth.getAccountName(), account.avatar_url))
        })
    }
}

class Profiles(private val all: List<Profile>) {
    /** The profiles of users who have any of [modules]; every account of the device is a player's. */
    fun allByModules(vararg modules: String): List<Profile> = if ("base_player" in modules) all else emptyList()
}

/** A user's profile: [info.tempId] names the account on the device. */
class Profile(val info: Info, val profileInfo: ProfileInfo?) {
    class Info(val tempId: String)
    class ProfileInfo(val nick: String, val default: Boolean, val avatar: String?)
}

/** The user's statistics: the sign-in method last used (Google 1, Facebook 2, password 3, IP 4). */
class Stats {
    val authMethod = Stat("stats.authMethod")

    class Stat(private val key: String) {
        fun update(value: Int) = AppSingleton.getPreference().edit().putInt(key, value).apply()
    }
}
