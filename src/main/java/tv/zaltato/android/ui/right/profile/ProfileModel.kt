/*
 * Holds the profile screen's state as LiveData fields and fills them from the server. getData is
 * the loader. It fetches the profile JSON on the IO dispatcher, writes each field with setValue on
 * the caller's thread, downloads the avatar, then sends two achievement calls in one request and
 * flattens both lists into achieves. Its Boolean result is stored in ready by restoreProfile,
 * change, getUserInfo and getAchieves, and a failure is reported through error rather than thrown.
 * Each profile-editing call goes through change, so a successful edit is followed by a fresh
 * getData.
 */
package tv.zaltato.android.ui.right.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import android.location.Location
import com.facebook.login.LoginResult
import kotlinx.coroutines.launch

import okhttp3.Request

import appcore.AppConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.text.SimpleDateFormat
import java.util.Locale

import base.BaseModel

import org.json.JSONArray
import org.json.JSONObject

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.internal.Auth

@Keep
class ProfileModel : BaseModel() {
    /**
     * getData writes "" for a JSON null in the name, email, location, phone and login fields, so
     * observers of these fields get a string rather than null.
     */
    val firstName = MutableLiveData<String>("")
    val lastName = MutableLiveData<String>("")
    val middleName = MutableLiveData<String>("")
    val email = MutableLiveData<String>("")
    val phone = MutableLiveData<String>("")
    /**
     * Holds the first value of the account's pending phone confirmation, and only while that
     * confirmation is under 20 minutes old. Otherwise it keeps whatever it held before.
     */
    val phoneMode = MutableLiveData<Long>(0)
    val phoneError = MutableLiveData<String>("")
    val location = MutableLiveData<String>("")
    val login = MutableLiveData<String>("")
    /**
     * Epoch milliseconds of the parsed birthday, null when the server sends none, and -1 if
     * parsing yields null.
     */
    val birthday = MutableLiveData<Long>(null)
    /**
     * Read from the required key gender_code_1. A missing key makes getInt throw, and the catch in
     * getData turns that into an error.
     */
    val gender = MutableLiveData<Int>(0)
    val password = MutableLiveData<Boolean>(false)
    val ipEnter = MutableLiveData<Boolean>(false)
    /**
     * Both link fields are null when the server reports no linked account of that kind.
     */
    val google = MutableLiveData<LinkAccount?>(null)
    val facebook = MutableLiveData<LinkAccount?>(null)
    /**
     * Posted from the IO thread and written only when avatar_id is present, so a profile without
     * one leaves the previous bitmap in place.
     */
    var avatar = MutableLiveData<Bitmap?>()
    /**
     * Replaced as a whole only after both achievement lists parse, so a failed load keeps the
     * previous array.
     */
    var achieves = arrayOf<Achieve>()

    /**
     * The setValue calls run on the caller's context after each withContext returns, so this must
     * be called from the main thread. Any exception, such as a missing JSON key or a network
     * failure, ends in error plus false.
     */
    override suspend fun getData() = try {
        // A null profile string skips all parsing and reaches the "Result is NULL" branch below.
        withContext(Dispatchers.IO) { Auth.getProfileName() }?.let {
            val json = JSONObject(it)
            json.getJSONObject("real_name").let {
                firstName.setValue(if (it.isNull("first_name")) "" else it.getString("first_name"))
                lastName.setValue(if (it.isNull("last_name")) "" else it.getString("last_name"))
                middleName.setValue(if (it.isNull("middle_name")) "" else it.getString("middle_name"))
            }
            // Spaces are stripped from the email before it is shown.
            email.setValue(if (json.isNull("email")) "" else json.getString("email").filter { it != ' ' })
            location.setValue(if (json.isNull("location")) "" else json.getString("location"))
            phone.setValue(if (json.isNull("phone")) "" else json.getString("phone"))
            Auth.currentAccount?.phoneConfirmation()?.let {
                // 20 * 60 * 1000 = 1,200,000 ms, or 20 minutes. A confirmation sent 19 minutes ago
                // gives a positive remainder and sets phoneMode, while one sent 21 minutes ago
                // leaves phoneMode untouched.
                if (it.second + 20 * 60 * 1000 - System.currentTimeMillis() > 0) phoneMode.setValue(it.first.toLong())
            }
            if (!json.isNull("birthday")) {
                json.getJSONObject("birthday").let {
                    // The language comes from AppConfig, falling back to the device language, and
                    // anything other than en or ru maps to uk.
                    val loc = Locale(when (AppConfig.language ?: Locale.getDefault().language) {
                        "en" -> "en"
                        "ru" -> "ru"
                        else -> "uk"
                    })
                    // Day 5, month 3, year 1990 become "05 03 1990", which the "d M yyyy" pattern
                    // accepts. The result is midnight of that date in the default time zone.
                    birthday.setValue(
                        SimpleDateFormat("d M yyyy", loc).parse(
                            String.format("%02d", it.getInt("day")) + " " +
                            String.format("%02d", it.getInt("month")) + " " + it.getInt("year")
                        )?.time ?: -1)
                }
            } else {
                birthday.setValue(null)
            }
            gender.setValue(json.getInt("gender_code_1"))
            login.setValue(if (json.isNull("login")) "" else json.getString("login"))
            // has_password and ip_enter are required, and getBoolean throws when either is
            // missing.
            password.setValue(json.getBoolean("has_password"))
            ipEnter.setValue(json.getBoolean("ip_enter"))
            if (json.isNull("google_account")) {
                google.setValue(null)
            } else {
                json.getJSONObject("google_account").let {
                    google.setValue(LinkAccount(it.getString("name"), it.getString("id"),
                        it.getString("image_url")))
                }
            }
            if (json.isNull("facebook_account")) {
                facebook.setValue(null)
            } else {
                json.getJSONObject("facebook_account").let {
                    facebook.setValue(LinkAccount(it.getString("name"), it.getString("id"),
                        it.getString("image_url")))
                }
            }
            if (!json.isNull("avatar_id")) {
                // The download runs synchronously with execute, so it must stay inside the IO
                // context.
                withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("https://api.provider.example/avatar.php?avatar_id=${json.getString("avatar_id")}").build()
                    val response = AppSingleton.getHttpClient().newCall(request).execute()
                    // Only code 200 decodes the body. decodeStream yields null for data it cannot
                    // decode, and that null is posted like any other failure. The response is
                    // closed in both branches.
                    if (response.code == 200) {
                        avatar.postValue(response.body?.byteStream()?.run {
                            BitmapFactory.decodeStream(this).apply { close() } })
                    } else {
                        avatar.postValue(null)
                    }
                    response.close()
                }
            }
            withContext(Dispatchers.IO) {
                // Both calls travel in one request, and their results come back in items in call
                // order. The plain list is items[0] and the progressive list is items[1], so
                // reordering these calls would swap the parsers.
                val request2 = Auth.createSecondaryRequest()
                request2.call("Achievement/AchievementViewer", "getAchievementList", null)
                request2.call("Achievement/AchievementViewer", "getProgressiveAchievementList", null)
                request2.execute()
            }.let {
                if (it.success) {
                    val achieves_set = ArrayList<Achieve>()
                    JSONArray(it.items[0].value).let {
                        // Picks the key into the title and description objects: en, ru or
                        // otherwise ua. A missing key throws.
                        val locale = when (AppConfig.language ?: Locale.getDefault().language) {
                            "en" -> "en"
                            "ru" -> "ru"
                            else -> "ua"
                        }
                        (0 until it.length()).forEach { index ->
                            it.getJSONObject(index).let {
                                // Each plain achievement takes its reward from reward_amount. A
                                // null reached becomes 0, and progress stays at its default of 0.
                                it.getJSONObject("reward_amount").let { reward ->
                                    achieves_set.add(Achieve(
                                        it.getString("code"),
                                        it.getString("category"),
                                        it.getInt("number"),
                                        it.getJSONObject("title").getString(locale),
                                        it.getJSONObject("description").getString(locale),
                                        if (it.isNull("reached")) 0 else it.getInt("reached"),
                                        Achieve.Reward(
                                            reward.getInt("money"),
                                            reward.getInt("bonus")
                                        )
                                    ))
                                }
                            }
                        }
                    }
                    JSONArray(it.items[1].value).let {
                        val locale = when (AppConfig.language ?: Locale.getDefault().language) {
                            "en" -> "en"
                            "ru" -> "ru"
                            else -> "ua"
                        }
                        (0 until it.length()).forEach { index ->
                            it.getJSONObject(index).let {
                                // Each progressive achievement is reduced to a single Achieve
                                // based on how far its levels are reached.
                                it.getJSONArray("levels").let { levels ->
                                    // number of leading levels that are already reached
                                    var reached = 0
                                    // Counts reached levels from the start and stops at the first
                                    // level whose reached is null. For levels [r, r, null, r],
                                    // reached is 2 and the entry uses levels[1].
                                    while (reached < levels.length() && !levels.getJSONObject(reached).isNull("reached")) {
                                        reached++
                                    }
                                    // With no level reached, the entry uses the achievement's own
                                    // title and description with a zero reward, and the code is
                                    // suffixed with the achievement number.
                                    if (reached == 0) {
                                        achieves_set.add(Achieve(
                                            "${it.getString("code")}/${it.getInt("number")}",
                                            it.getString("category"),
                                            it.getInt("number"),
                                            it.getJSONObject("title").getString(locale),
                                            it.getJSONObject("description").getString(locale),
                                            if (it.isNull("reached")) 0 else it.getInt("reached"),
                                            Achieve.Reward(0, 0)
                                        ))
                                    } else {
                                        // Uses the last consecutively reached level for the title,
                                        // description and reward. The code is suffixed with that
                                        // level's number, and progress is set to the count of
                                        // reached levels.
                                        levels.getJSONObject(reached - 1).let { level ->
                                            level.getJSONObject("reward_amount").let { reward ->
                                                achieves_set.add(Achieve(
                                                    "${it.getString("code")}/${level.getInt("number")}",
                                                    it.getString("category"),
                                                    it.getInt("number"),
                                                    level.getJSONObject("title").getString(locale),
                                                    level.getJSONObject("description").getString(locale),
                                                    if (level.isNull("reached")) 0 else level.getInt("reached"),
                                                    Achieve.Reward(
                                                        reward.getInt("money"),
                                                        reward.getInt("bonus")
                                                    ), reached
                                                ))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    achieves = achieves_set.toTypedArray()
                    true
                } else {
                    // When the batched request fails, achieves and the fields already set keep
                    // their values and the method returns false.
                    error.postValue("Error getBillInfo: " + it.error)
                    false
                }
            }
        } ?: run {
            error.postValue("Result is NULL")
            false
        }
    } catch (ex: Exception) {
        // The message takes the form "ClassName: message", for example "JSONException: No value
        // for gender_code_1".
        error.postValue("${ex.javaClass.simpleName}: ${ex.message}")
        false
    }

    /** When the profile was last read (ms), 0 before. */
    val updated = MutableLiveData<Long>(0)
    /** The profile's text as the server gave it. */
    val profile = MutableLiveData<String?>(null)
    /** The form's start values ([putInt], [putBool]). */
    val init = MutableLiveData<Map<String, Any>>(emptyMap())
    /** When a confirmation code was sent (ms). */
    val smsSent = MutableLiveData<Long>()
    // The same values under the names the form's observers use.
    val isDataReady get() = ready
    val phoneTime get() = phoneMode
    val phoneNumber get() = phoneError
    val changePassword get() = password
    val linkAccount get() = google
    val linkFacebook get() = facebook
    val ip get() = ipEnter

    /**
     * Each call builds a new map, so observers are notified. Putting a key again replaces its
     * earlier value, and the value setter requires the main thread.
     */
    fun putInt(key: String, value: Int) {
        init.value = init.value.orEmpty() + (key to value)
    }

    fun putBool(key: String, value: Boolean) {
        init.value = init.value.orEmpty() + (key to value)
    }

    /**
     * Records the time of each completed read, whatever the value of first.
     */
    override fun onReady(first: Boolean) {
        updated.value = System.currentTimeMillis()
    }

    /** Reads the profile again, dropping what the form changed. */
    fun restoreProfile() {
        // Runs in viewModelScope, so the reload is cancelled if the model is cleared.
        viewModelScope.launch { ready.value = getData() }
    }

    /** Runs one profile call and reads the profile again when it succeeded. */
    private suspend fun change(method: String, vararg params: Any?) {
        // The request is built and executed on the IO dispatcher. On success the profile is
        // reloaded and ready is set from it, otherwise the server's error goes to error on the
        // caller's thread.
        val response = withContext(Dispatchers.IO) { Auth.createRequest().call("myProfileManager", method, *params).execute() }
        if (response.success) ready.value = getData() else error.value = response.error
    }

    suspend fun bindFacebook(result: LoginResult) = change("linkFacebookAccount", result.accessToken.token)

    /**
     * null is passed as the single parameter of the call.
     */
    suspend fun unbindFacebook() = change("unlinkFacebookAccount", null)

    suspend fun unbindGoogle() = change("unlinkGoogleAccount", null)

    /**
     * The request carries the coordinates as a JSON object with latitude and longitude. It is
     * built on the caller's thread before being handed to setLocationCoroutine.
     */
    suspend fun setLocation(location: Location) = setLocationCoroutine(Auth.createRequest().call(
        "myProfileManager", "setMyCoordinates",
        JSONObject().put("latitude", location.latitude).put("longitude", location.longitude)))

    /** No file tells what the location field's double tap toggles; it is left unconsumed. */
    fun toggleLocation() = false

    /** The phone waiting for its code, as the account keeps it (see [getData]). */
    fun getPhoneCode() {
        Auth.currentAccount?.phoneConfirmation()?.let {
            // Uses the same 20-minute rule as getData and likewise leaves phoneMode unchanged once
            // the window has passed.
            if (it.second + 20 * 60 * 1000 - System.currentTimeMillis() > 0) phoneMode.value = it.first.toLong()
        }
    }

    /**
     * Returns the task without starting it here.
     */
    fun getPhoneMode(callback: GetCallback) = ProfileTask(this) {
        getPhoneCode()
        callback()
    }

    /** Reads the profile again for the field of [transition], then runs its callback and its step. */
    fun getUserInfo(transition: GetTransition) = ProfileTask(this) {
        // ready is set first so that the callback and the block see the freshly loaded values.
        ready.value = getData()
        transition.callback()
        transition.block()
    }.also { it.run() }

    /** Reads the achievements again; [keys][ProfileTask.addKey] name the one the form waits for. */
    fun getAchieves(done: () -> Unit) = ProfileTask(this) {
        ready.value = getData()
        done()
    }

    /** A break in watching: how long it lasts ([time], ms); compared with days. */
    class TvBreak(val time: Long) {
        /**
         * Integer division by 86,400,000 (ms per day) truncates. A break of 129,600,000 ms (1.5
         * days) counts as 1 day, so comparing it with 1 gives 0.
         */
        operator fun compareTo(days: Int) = (time / 86400000L).compareTo(days)
    }

    /** The break the first tab counts down; nothing in the tree sets one. */
    val tvBreak = MutableLiveData<TvBreak>()

    /** The profile's values that the tabs read one at a time. */
    enum class UserRequest { birthdate, gender, geo, email, phone }

    /**
     * Built from the name, id and image_url strings of a linked account.
     */
    data class LinkAccount(
        val name: String,
        val id: String,
        val img: String,
    )

    /**
     * A progressive entry's code has the form "code/number", and its progress is the number of
     * levels reached. Plain entries keep a progress of 0.
     */
    data class Achieve(
        val code: String,
        val category: String,
        val number: Int,
        val title: String,
        val description: String,
        val reached: Int,
        val reward: Reward,
        val progress: Int = 0
    ) {
        /**
         * sequence and status read number and progress under other names.
         */
        val sequence get() = number
        val status get() = progress

        data class Reward(
            val money: Int,
            val bonus: Int,
        )
    }
}
