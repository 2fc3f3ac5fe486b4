/*
 * Builds the shared mPayData from three batched replies: results[0] is a "true" flag, results[1] a
 * pay-status object with cards, and results[2] auto-payment settings. A null or empty reply names
 * the failing service/method and stops before mPayData changes. Cards are built only when the
 * status is "exists".
 */
package tv.zaltato.android.v2.data

import me.zaltato.android.classes.ZaltatoMeCallback2
import me.zaltato.android.classes.ZaltatoMeCallbackSimple
import me.zaltato.android.classes.ZaltatoMeMethod
import org.json.JSONObject
import tv.zaltato.android.v2.data.MeData.Callback
import tv.zaltato.android.v2.data.MeData.PayData
import tv.zaltato.android.v2.data.MeData.mPayData

internal class PayStatesCallback(

    private val callback: Callback,

    private val methods: Array<ZaltatoMeMethod>

) : ZaltatoMeCallbackSimple() {

    override fun onSuccess(results: Array<String?>) {

        results.forEachIndexed { index, c ->

            if (c == null || c.isEmpty()) {

                callback.error("${if (c == null) "isNULL" else "isEmpty"} ${methods[index].service}/${methods[index].method}")
                // Non-local return from the inline forEachIndexed leaves onSuccess itself, so only
                // the first missing reply is reported.
                return
            }
        }

        // Indexes must follow the order of the methods array: 0 flag, 1 pay status, 2 auto pay.
        val autoPay = JSONObject(results[2]!!).run {

            PayData.AutoPay(

                getBoolean("available"),
                getBoolean("auto_payments"),
                getString("preferred_card")
            )
        }

        val payJson = JSONObject(results[1]!!)

        // Any first reply other than exactly "true" yields false.
        mPayData = PayData(results[0] == "true", payJson.getString("status"), autoPay)

        if (mPayData.iPayStatus == "exists") {

            val cardsJson = payJson.getJSONArray("cards")

            // For any other status, cards is not assigned here.
            mPayData.cards = Array(cardsJson.length()) { index ->

                val cardJson = cardsJson.getJSONObject(index)

                // A JSON null bank_info gives the card no BankInfo.
                val bankJson = if (cardJson.isNull("bank_info")) null else cardJson.getJSONObject("bank_info")

                // Example: 1234567812345678 is shown as 1234 5678 1234 5678; masks of any other
                // length pass through unchanged.
                val mask = cardJson.getString("mask")
                val alias = cardJson.getString("card_alias")

                // a full 16-digit mask is shown in groups of four
                val shownMask = if (mask.length == 16)
                    "${mask.substring(0, 4)} ${mask.substring(4, 8)} ${mask.substring(8, 12)} ${mask.substring(12, 16)}"
                else mask

                val bankInfo = bankJson?.let {

                    PayData.BankInfo(

                        it.getInt("bank_id"),

                        hashMapOf(
                            "ru" to it.getString("name_ua"),
                            "uk" to it.getString("name_ua"),
                            "en" to it.getString("name_en")
                        )
                    )
                }

                PayData.IPayCard(alias, shownMask, bankInfo)
            }
        }

        callback.success()
    }

    /**
     * The "1" and "2" prefixes tell the string-error overload apart from the structured-error one.
     */
    override fun onError(result: String?) {

        callback.error("1 $result")
    }

    override fun onError(result: ZaltatoMeCallback2.ZaltatoMeCallbackError?) {

        callback.error("2 $result")
    }

}
