/*
 * Downloads the wizard card index for the UI language and builds step 6 from it. The language
 * comes from AppConfig.language or the device default and maps to ru, en or uk. A failed or
 * unsuccessful download yields an empty Auth.Wizard(). Button texts and card fields fall back to
 * fixed placeholder strings when null. active_request is taken from the data WizardIdCoroutine put
 * into ref.
 */
package tv.zaltato.android.internal

import kotlin.jvm.internal.Ref
import java.util.Locale
import org.json.JSONObject
import tv.zaltato.android.AppSingleton as App
import appcore.AppConfig
import okhttp3.Request
import okhttp3.Response

internal class WizardStepCoroutine constructor(private val ref: Ref.ObjectRef<JSONObject?>) {

    suspend fun run(): Auth.Wizard {
        // Any other language falls back to Ukrainian, for example "de" gives "uk".
        val locale = (AppConfig.language ?: Locale.getDefault().language).let {
            when (it) {
                "ru" -> "ru"
                "en" -> "en"
                else -> "uk"
            }
        }
        var response: Response? = null
        try {
            val request = Request.Builder().url("https://static.tvservice.example/tv/wizard/cards/$locale/index_v2.json").build()
            response = App.getHttpClient().newCall(request).execute()
        } catch (e: Exception) {
        }
        var jsonStr: String? = null
        if (response?.isSuccessful == true) {
            jsonStr = response?.body?.string()
        }
        response?.close()
        // Parsing errors after a successful download are not caught here and reach the caller.
        return if (jsonStr != null) {
            val json = JSONObject(jsonStr)
            val jsonCards = json.getJSONArray("cards")
            val jsonCta = JSONObject()
            val jsonBottom = json.getString("cta")
            val jsonLeft = Auth.WizardStep.WizardStep1.BtnText(json.getString("promo"), if (json.isNull("selected_promo")) "sel NULL" else json.getString("selected_promo"))
            val jsonRight = Auth.WizardStep.WizardStep1.BtnText(if (json.isNull("refusing")) "refusing NULL" else json.getString("refusing"), if (json.isNull("selected_refusing")) "sel ref NULL" else json.getString("selected_refusing"))
            // This is null when ref holds nothing or when active_request is null in that data.
            val activeRequest: String? = if (ref.element != null && !ref.element!!.isNull("active_request")) ref.element?.getString("active_request") else null
            val cards = arrayOfNulls<Auth.WizardStep.WizardStep1.Card>(jsonCards.length())
            var i = 0
            val l = jsonCards.length()
            while (i < l) {
                val jsonItem = jsonCards.optJSONObject(i)
                // The url prefers android_url and uses web1_url only when android_url is null.
                cards[i] = Auth.WizardStep.WizardStep1.Card(
                        img = jsonItem.getString("img"),
                        video = jsonItem.getString("video"),
                        learn = if (jsonItem.isNull("learn")) "" else jsonItem.getString("learn"),
                        cta = if (jsonItem.isNull("selected")) "title NULL" else jsonItem.getString("selected"),
                        front = jsonItem.getString("front"),
                        code = jsonItem.getString("code"),
                        url = if (jsonItem.isNull("android_url")) jsonItem.getString("web1_url") else jsonItem.getString("android_url")
                )
                i++
            }
            // step 6 carries the promo cards
            Auth.Wizard(6, Auth.WizardStep.WizardStep1(jsonCta, jsonBottom, jsonLeft, jsonRight, activeRequest, cards.requireNoNulls()))
        } else {
            Auth.Wizard()
        }
    }
}
