/*
 * Finishes a promo activation once the balance refresh ends, always reporting success with the
 * activation's money and bonus, even when the refresh fails.
 */
package tv.zaltato.android.v2.data

import tv.zaltato.android.v2.data.MeData.Callback

internal class PromoStringRefreshCallback(

    private val activate: PromoActivateCallback

) : Callback {

    override fun success() {

        activate.infoCallback.callback.success(activate.money, activate.bonus)
    }

    override fun error(result: String?) {

        activate.infoCallback.callback.success(activate.money, activate.bonus)
    }
}
