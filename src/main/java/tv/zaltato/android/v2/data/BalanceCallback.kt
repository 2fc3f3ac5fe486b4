/*
 * Parses a balance JSON reply into the shared billAccount, notifies observers through
 * BillAccountChangeNotifier, then reports to the optional Callback. A null reply or any parse
 * failure is reported as an error instead.
 */
package tv.zaltato.android.v2.data

import me.zaltato.android.classes.ZaltatoMeCallback
import org.json.JSONObject
import tv.zaltato.android.v2.data.MeData.Callback
import tv.zaltato.android.v2.data.MeData.billAccount
import tv.zaltato.android.v2.data.MeData.notifyObserver

internal class BalanceCallback(

    private val callback: Callback?

) : ZaltatoMeCallback {

    override fun onSuccess(result: String?) {

        result?.let {

            try {

                JSONObject(it).run {

                    billAccount.moneyLack = getInt("money_lack")
                    billAccount.threshold = getInt("threshold")

                    getJSONObject("balance").run {

                        billAccount.balance.money = getInt("money")
                        billAccount.balance.bonus = getInt("bonus")
                    }
                }

                // Observers are told only after all four fields are set. A missing or non-integer
                // key throws before this point, but fields already assigned stay changed.
                notifyObserver(BillAccountChangeNotifier)

                callback?.success()

            } catch (e: Exception) {

                callback?.error("Balance exception: ${e.message}")
            }

        } ?: run {

            // A null reply changes no state and notifies no observer.
            callback?.error("Balance result null")
        }

    }

    override fun onCancel(result: String?) {

    }

    override fun onError(result: String?) {

        callback?.error(result)
    }

}
