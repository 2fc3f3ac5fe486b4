/*
 * On a click from the dialog it is set on, whichever button, calls the SDK cabinet method
 * deleteCard on Purse/IPayCardManager with the first card's alias for the current account.
 * UiDriver's working flag stays set while the call runs. On success the card is removed from the
 * pay view; on failure the error text shows in a Snackbar. Both are posted to the main looper.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper

import com.google.android.material.snackbar.Snackbar

import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallback2
import me.zaltato.android.classes.ZaltatoMeCallbackSimple

import tv.zaltato.android.data.Auth
import tv.zaltato.android.v2.UiDriver

internal class RemoveCardClickListener(private val pay: BalanceCardPay) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        UiDriver.setWorking(true)
        // Only the first entry of mCards is deleted, so mCards must be non-null and non-empty, or
        // the !! and the index throw before any request is sent.
        ZaltatoMeSdk.getInstance(pay.context)
            .cabinetTvMethod(
                Auth.getAccountName(), "Purse/IPayCardManager", "deleteCard",
                arrayOf(pay.mCards!![0].card.cardAlias),
                object : ZaltatoMeCallbackSimple() {
                    override fun onSuccess(s: String?) {
                        super.onSuccess(s)
                        UiDriver.setWorking(false)
                        Handler(Looper.getMainLooper()).post { pay.removeCard() }
                    }

                    override fun onError(error: ZaltatoMeCallback2.ZaltatoMeCallbackError?) {
                        UiDriver.setWorking(false)
                        Handler(Looper.getMainLooper()).post {
                            Snackbar.make(
                                pay,
                                "Error delete card: " + error?.error,
                                Snackbar.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            )
    }

}
