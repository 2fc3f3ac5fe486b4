/*
 * Logs a deactivate event on click, then after 250 ms asks the pay view to start card removal
 * through requestRemoveCard.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.view.View

import tv.zaltato.android.AppSingleton

internal class DeactivateClickListener(private val pay: BalanceCardPay) : View.OnClickListener {

    override fun onClick(v: View?) {
        AppSingleton.sendEvent("pays", "ipay", "deactivate")
        pay.postDelayed({ pay.requestRemoveCard() }, 250L)
    }

}
