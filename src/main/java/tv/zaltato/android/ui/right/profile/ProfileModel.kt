package tv.zaltato.android.ui.right.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData

import okhttp3.Request

import uc.AppConfig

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
    val firstName = MutableLiveData<String>("")
    val lastName = MutableLiveData<String>("")
    val middleName = MutableLiveData<String>("")
    val email = MutableLiveData<String>("")
    val phone = MutableLiveData<String>("")
    val phoneMode = MutableLiveData<Long>(0)
    val phoneError = MutableLiveData<String>("")
    val location = MutableLiveData<String>("")
    val login = MutableLiveData<String>("")
    val birthday = MutableLiveData<Long>(null)
    val gender = MutableLiveData<Int>(0)
    val password = MutableLiveData<Boolean>(false)
    val ipEnter = MutableLiveData<Boolean>(false)
    val google = MutableLiveData<LinkAccount?>(null)
    val facebook = MutableLiveData<LinkAccount?>(null)
    var avatar = MutableLiveData<Bitmap?>()
    var achieves = arrayOf<Achieve>()

    /**
     * Returns true only when the profile and both achievement lists load. Otherwise it posts a
     * message to error and returns false. Any exception, including a missing required JSON key,
     * ends up in the catch below. The setValue calls need getData to be called on the main thread;
     * the IO blocks use postValue instead.
     */
    override suspend fun getData() = try {
        withContext(Dispatchers.IO) { Auth.getProfileName() }?.let {
            val json = JSONObject(it)
            json.getJSONObject("real_name").let {
                firstName.setValue(if (it.isNull("first_name")) "" else it.getString("first_name"))
                lastName.setValue(if (it.isNull("last_name")) "" else it.getString("last_name"))
                middleName.setValue(if (it.isNull("middle_name")) "" else it.getString("middle_name"))
            }
            // Spaces are stripped from the email.
            email.setValue(if (json.isNull("email")) "" else json.getString("email").filter { it != ' ' })
            location.setValue(if (json.isNull("location")) "" else json.getString("location"))
            phone.setValue(if (json.isNull("phone")) "" else json.getString("phone"))
            Auth.currentAccount?.phoneConfirmation()?.let {
                // The pair is used as (mode, timestamp in ms). The mode is shown only for 20 × 60
                // × 1000 = 1,200,000 ms (20 minutes) after that timestamp. Past that, phoneMode
                // keeps its previous value.
                if (it.second + 20 * 60 * 1000 - System.currentTimeMillis() > 0) phoneMode.setValue(it.first.toLong())
            }
            if (!json.isNull("birthday")) {
                json.getJSONObject("birthday").let {
                    // Any language other than en or ru falls back to uk.
                    val loc = Locale(when (AppConfig.language ?: Locale.getDefault().language) {
                        "en" -> "en"
                        "ru" -> "ru"
                        else -> "uk"
                    })
                    // Day and month are zero-padded, so day 5, month 3, year 1990 parses from "05
                    // 03 1990". The result is epoch milliseconds, or -1 if parsing yields null.
                    birthday.setValue(
                        SimpleDateFormat("d M yyyy", loc).parse(
                            String.format("%02d", it.getInt("day")) + " " +
                            String.format("%02d", it.getInt("month")) + " " + it.getInt("year")
                        )?.time ?: -1)
                }
            } else {
                birthday.setValue(null)
            }
            // Unlike the other fields, gender, has_password and ip_enter are required. A missing
            // or null value throws and the load fails.
            gender.setValue(json.getInt("gender_code_1"))
            login.setValue(if (json.isNull("login")) "" else json.getString("login"))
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
            // With no avatar_id, avatar keeps whatever it held before.
            if (!json.isNull("avatar_id")) {
                withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("https://api.provider.example/avatar.php?avatar_id=${json.getString("avatar_id")}").build()
                    val response = AppSingleton.getHttpClient().newCall(request).execute()
                    if (response.code == 200) {
                        // The body stream is closed after decoding. Undecodable data or an empty
                        // body posts null.
                        avatar.postValue(response.body?.byteStream()?.run {
                            BitmapFactory.decodeStream(this).apply { close() } })
                    } else {
                        avatar.postValue(null)
                    }
                    response.close()
                }
            }
            withContext(Dispatchers.IO) {
                val request2 = Auth.createSecondaryRequest()
                request2.call("Achievement/AchievementViewer", "getAchievementList", null)
                request2.call("Achievement/AchievementViewer", "getProgressiveAchievementList", null)
                request2.execute()
            }.let {
                if (it.success) {
                    val achieves_set = ArrayList<Achieve>()
                    // Response indexes follow the addCall order: 0 is the plain list, 1 is the
                    // progressive list.
                    JSONArray(it.items[0].value).let {
                        // Title and description are read under this key. getString throws if a
                        // record lacks it, which fails the whole load.
                        val locale = when (AppConfig.language ?: Locale.getDefault().language) {
                            "en" -> "en"
                            "ru" -> "ru"
                            else -> "ua"
                        }
                        (0 until it.length()).forEach { index ->
                            it.getJSONObject(index).let {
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
                                it.getJSONArray("levels").let { levels ->
                                    // number of leading levels that are already reached
                                    var reached = 0
                                    // Counts only the unbroken run of reached levels from the
                                    // start. For levels reached, reached, unreached, reached, the
                                    // count is 2, so levels[1] is used below.
                                    while (reached < levels.length() && !levels.getJSONObject(reached).isNull("reached")) {
                                        reached++
                                    }
                                    // When no level is reached, the entry falls back to the
                                    // achievement's own code, number and texts, with a zero reward
                                    // and the default progress of 0.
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
                                        // Shows the highest level in the leading reached run, with
                                        // progress set to the number of reached levels.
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
                    // Replaced only on success. Plain achievements come first, then progressive
                    // ones. A failed load leaves the previous array in place.
                    achieves = achieves_set.toTypedArray()
                    true
                } else {
                    error.postValue("Error getBillInfo: " + it.error)
                    false
                }
            }
        } ?: run {
            error.postValue("Result is NULL")
            false
        }
    } catch (ex: Exception) {
        error.postValue("${ex.javaClass.simpleName}: ${ex.message}")
        false
    }

    data class LinkAccount(
        val name: String,
        val id: String,
        val img: String,
    )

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
        data class Reward(
            val money: Int,
            val bonus: Int,
        )
    }
}
