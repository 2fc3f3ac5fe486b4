/*
 * Handles the reply to the activateGift call. Either success form refreshes the balance and,
 * through a refresh callback, reports the amounts found during the promo lookup. A structured
 * error becomes a localised message on the caller's PromoCodeCallback.
 */
package tv.zaltato.android.v2.data

import me.zaltato.android.classes.ZaltatoMeCallback2
import tv.zaltato.android.R
import tv.zaltato.android.v2.data.MeData.getBalance

/**
 * money and bonus come from the promo info reply and are reported as they are, not read back from
 * the refreshed balance.
 */
internal class PromoActivateCallback(

    internal val infoCallback: PromoCodeInfoCallback,

    internal val money: Int,
    internal val bonus: Int

) : ZaltatoMeCallback2 {

    override fun onSuccess(result: String?) {

        getBalance(PromoStringRefreshCallback(this))
    }

    /**
     * The array form uses its own refresh wrapper, but both report the same money and bonus.
     */
    override fun onSuccess(results: Array<String?>?) {

        getBalance(PromoArrayRefreshCallback(this))
    }

    override fun onCancel(result: String?) {

    }

    override fun onError(result: String?) {


    }

    /**
     * Codes 5208, 5304 and 5305 have dedicated messages; any other code uses the generic message
     * formatted with the raw result text.
     */
    override fun onError(result: ZaltatoMeCallback2.ZaltatoMeCallbackError) {

        infoCallback.callback.error(

            when (result.code) {

                5208 -> infoCallback.context.getString(R.string.right_balance_bonus_error_activate_5208)
                5304 -> infoCallback.context.getString(R.string.right_balance_bonus_error_activate_5304)
                5305 -> infoCallback.context.getString(R.string.right_balance_bonus_error_activate_5305)

                else -> infoCallback.context.getString(R.string.right_balance_bonus_error_activate, result.result)
            }
        )
    }
}
