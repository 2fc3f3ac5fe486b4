package account

import me.zaltato.android.account.ZaltatoMeAccount
import org.json.JSONArray
import tv.zaltato.android.internal.Auth

/**
 * The K3 account record: a system account of the app's type whose values live in the account
 * manager's user data. Values put before the account is added are kept here as well.
 */
class ZaltatoAccount(name: String) : ZaltatoMeAccount(name) {
    /** One TV profile of the account (an id and a description, as getAvailableAccounts gives them). */
    class Profile(val id: String, val name: String)

    private val values = HashMap<String, String>()

    fun put(key: String, value: String) {
        values[key] = value
        Auth.setUserData(this, key, value)
    }

    private fun get(key: String) = values[key] ?: Auth.getUserData(this, key, "")

    var key: String
        get() = get("key")
        set(value) = put("key", value)
    var token: String
        get() = get("token")
        set(value) = put("token", value)
    var profileId: String
        get() = get("profileId")
        set(value) = put("profileId", value)
    var profileName: String
        get() = get("profileName")
        set(value) = put("profileName", value)
    var login: String
        get() = get("login")
        set(value) = put("login", value)
    var password: String
        get() = get("password")
        set(value) = put("password", value)
    val skipWizard get() = get("skipWizard") == "true"
    /** A premium account pays for nothing in the app: the right panel shows it no balance. */
    val isPremium get() = get("premium") == "true"

    /** The device the account is signed in on: this install's device id. */
    val deviceId: String get() = Auth.deviceId

    /** The profiles fetchAccounts stored, or null before the first fetch. */
    fun profiles(): List<Profile>? = get("profiles").takeIf { it.isNotEmpty() }?.let { JSONArray(it) }?.let { array ->
        List(array.length()) { Profile(array.getJSONObject(it).getString("account_id"), array.getJSONObject(it).getString("account_description")) }
    }

    /** The phone a confirmation code was last sent to and when (ms), as the profile form keeps them; null when none was sent. */
    fun phoneConfirmation(): Pair<String, Long>? =
        get("phone_code_phone").takeIf { it.isNotEmpty() }?.let { it to (get("phone_code_time").toLongOrNull() ?: 0L) }

    /** The account's TV profiles. */
    val accounts get() = profiles()

    /** The pending phone confirmation ([phoneConfirmation]); null drops it. */
    var session: Pair<String, Long>?
        get() = phoneConfirmation()
        set(value) = updatePhoneSetting(value)

    fun updatePhoneSetting(value: Pair<String, Long>?) {
        put("phone_code_phone", value?.first ?: "")
        put("phone_code_time", value?.second?.toString() ?: "")
    }

    /** Reads the account's data from the server again; [callback] when done. */
    fun refresh(callback: (() -> Unit)?) {
        Auth.refreshAccount(this)
        callback?.invoke()
    }
}
