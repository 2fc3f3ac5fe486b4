/*
 * First stage of redeeming a promo code. The info reply supplies money_amount and bonus_amount,
 * then the same code goes to Purse/PromoGiftActivator activateGift. A PromoActivateCallback
 * carries those amounts plus this object's context and callback. Missing or unparsable replies and
 * lookup errors become localised messages on the PromoCodeCallback.
 */
package tv.zaltato.android.v2.data

import android.content.Context
import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallback
import org.json.JSONObject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.v2.data.MeData.PromoCodeCallback
import tv.zaltato.android.v2.data.MeData.mAccount

internal class PromoCodeInfoCallback(

    private val promoCode: String,

    internal val context: Context,

    internal val callback: PromoCodeCallback

) : ZaltatoMeCallback {

    override fun onSuccess(result: String?) {

        // Both a null reference and the literal text "null" mean the code was not found.
        if (result == null || result == "null") {

            callback.error(context.getString(R.string.right_balance_bonus_error_not_found))

            return
        }

        try {

            JSONObject(result).run {

                val money = getInt("money_amount")
                val bonus = getInt("bonus_amount")

                // Exceptions from parsing or from starting this call are caught below; activation
                // results arrive later through PromoActivateCallback.
                ZaltatoMeSdk.getInstance(AppSingleton.getAppContext()).cabinetTvMethod(

                    mAccount, "Purse/PromoGiftActivator", "activateGift",
                    arrayOf(promoCode),

                    PromoActivateCallback(

                        infoCallback = this@PromoCodeInfoCallback,

                        money = money,
                        bonus = bonus
                    )
                )
            }

        } catch (e: Exception) {

            callback.error("Info Exception: ${e.message}")
        }
    }

    override fun onError(result: String?) {

        callback.error(

            result?.let {

                // 5309 is found by searching the raw text, so those digits anywhere in the error
                // select its message.
                val e5309 = it.contains("5309")

                if (e5309) context.getString(R.string.right_balance_bonus_error_5309)
                else context.getString(R.string.right_balance_bonus_error_check)

            } ?: run {

                // Reached only when result is null, so the appended line reads "null".
                context.getString(R.string.right_balance_bonus_error_check) + "\n$result"
            }
        )
    }

    override fun onCancel(result: String?) {

    }
}
