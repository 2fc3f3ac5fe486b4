package cabinetapi

import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import rpc.ApiRequest
import tv.zaltato.android.data.Auth
import account.ZaltatoAccount

/** The signed-in account, as the requests name it. */
private fun account() = Auth.getAccountName()?.let { ZaltatoAccount(it) }

/** One call of [kind] (2: the cabinet, 3: the TV cabinet), through the main SDK: its answer, or its error. */
private suspend fun request(kind: Int, service: String, method: String, vararg params: Any?) = withContext(Dispatchers.IO) {
    ApiRequest(kind, account()).call(service, method, arrayOf(*params)).execute()
}

/** Null when the call succeeded, else its error. */
private suspend fun send(service: String, method: String, vararg params: Any?): String? =
    request(2, service, method, *params).run { if (success) null else error }

/** The profile's requests to the ZaltatoMe cabinet; each answers null on success, else the error. */
class ProfileApi @Inject constructor() {
    suspend fun setLocation(name: String, lng: Double?, lat: Double?): String? = send("myProfileManager", "setMyLocation", name)
        ?: if (lat == null || lng == null) null
        else send("myProfileManager", "setMyCoordinates", JSONObject().put("latitude", lat).put("longitude", lng))

    suspend fun setMultiView(enabled: Boolean) = send("myProfileManager", "setMultiView", enabled)

    suspend fun link(pairNumber: String) = send("myProfileManager", "linkDevice", pairNumber)

    suspend fun unlink() = send("myProfileManager", "unlinkDevice")

    suspend fun getLinkState(): LinkState = request(2, "myProfileManager", "getLinkState").run {
        if (success) Linked(items.firstOrNull()?.value.orEmpty()) else LinkFailed(error)
    }

    suspend fun setPhone(phone: String, code: String, sms: String) = send("phoneManager", "setPhoneNumber", phone, code, sms)

    suspend fun requestCode(phone: String, language: String) = send("phoneManager", "sendSmsWithConfirmationCode", phone, language)

    suspend fun confirmPhone(phone: String, code: String) = send("phoneManager", "confirmPhoneNumberChange", phone, code)

    suspend fun deletePhone() = send("phoneManager", "deletePhoneNumber")

    suspend fun setDuration(duration: Long) = send("myProfileManager", "setSessionDuration", duration)

    suspend fun setMail(mail: String) = send("verificationService", "sendEmailConfirmationRequest", mail)

    suspend fun setCode(code: Int) = send("myProfileManager", "setTwoFactorCode", code)

    suspend fun setPassword(password: String) = send("myProfileManager", "changeMyPassword", password)
}

/** The account's profiles on the TV cabinet. */
class AccountRepository @Inject constructor() {
    /** Switches to the profile [id]; an error ends in an exception. */
    suspend fun switchAccount(id: String): AccountSwitch {
        val account = account()
        if (account?.profileId == id) return Unchanged(id)
        return request(3, "Account/AccountSwitch", "switchToAccount", id).run {
            if (!success) throw IllegalStateException(error)
            account?.profileId = id
            Updated(id, items.firstOrNull()?.value.orEmpty())
        }
    }
}
