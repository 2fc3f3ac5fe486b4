/*
 * Logs an add-phone event on click, then after 250 ms opens the SDK cabinet for the current
 * account name with 100; the pay view's context must be an Activity for that cast.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.app.Activity
import android.view.View

import me.zaltato.android.ZaltatoMeSdk

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Auth

internal class AddPhoneClickListener(private val pay: BalanceCardPay) : View.OnClickListener {

    override fun onClick(v: View?) {
        AppSingleton.sendEvent("pays", "ipay", "add_phone")
        pay.postDelayed({
            ZaltatoMeSdk.getInstance(pay.context)
                .showCabinet(pay.context as Activity, 100, Auth.getAccountName())
        }, 250L)
    }

}
