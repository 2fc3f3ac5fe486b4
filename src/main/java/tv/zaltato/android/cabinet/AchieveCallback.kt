package tv.zaltato.android.cabinet

import android.os.Handler
import android.os.Looper
import io.reactivex.subjects.ReplaySubject
import me.zaltato.android.classes.ZaltatoMeCallbackSimple
import org.json.JSONArray

/**
 * Callback of ZaltatoMeSdk.cabinetTvMethods for the two Achievement/AchievementViewer calls
 * (getAchievementList, getProgressiveAchievementList, in that order): emits one Achieve per entry of
 * both answers, then completes; an unreadable answer or a failed call ends the subject with an
 * error. The steps follow the social panel's two rows (SocialDriver): achievements of the "bill"
 * category are step 2, every other one, progressive ones included, step 1. Everything reaches the
 * subject on the main thread, as the panel's rows get their data.
 */
class AchieveCallback(private val achieves: ReplaySubject<Achieve>) : ZaltatoMeCallbackSimple() {

    override fun onSuccess(messages: Array<String>?) {
        val list = ArrayList<Achieve>()
        try {
            val plain = JSONArray(messages?.get(0))
            for (i in 0 until plain.length()) {
                val item = plain.getJSONObject(i)
                list.add(Achieve(!item.isNull("reached"), if (item.getString("category") == "bill") 2 else 1))
            }
            val progressive = JSONArray(messages?.get(1))
            for (i in 0 until progressive.length()) {
                // reached once its first level is
                val levels = progressive.getJSONObject(i).getJSONArray("levels")
                list.add(Achieve(levels.length() > 0 && !levels.getJSONObject(0).isNull("reached"), 1))
            }
        } catch (err: Exception) {
            post { achieves.onError(err) }
            return
        }
        post {
            list.forEach { achieves.onNext(it) }
            achieves.onComplete()
        }
    }

    override fun onError(error: String?) {
        post { achieves.onError(Exception(error)) }
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
