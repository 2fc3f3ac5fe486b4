/*
 * Logs an add-card event on click, then after 250 ms calls addCard on the pay view with the
 * clicked view.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.view.View

import tv.zaltato.android.AppSingleton

internal class AddCardClickListener(private val pay: BalanceCardPay) : View.OnClickListener {

    override fun onClick(v: View) {
        AppSingleton.sendEvent("pays", "ipay", "add_card")
        pay.postDelayed({ pay.addCard(v) }, 250L)
    }

}
