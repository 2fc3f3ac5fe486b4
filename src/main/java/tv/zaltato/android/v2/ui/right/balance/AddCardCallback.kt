/*
 * Drives the add-card flow once a URL has been requested. A null URL or an error shows a Snackbar.
 * Otherwise the URL opens in the main activity's web view, and the web view's result decides what
 * happens next. On success the pay states reload through MeData, and once that returns the web
 * view closes and the pay view shows the added card. Each path clears UiDriver's working flag, and
 * view work is posted to the main looper.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.os.Handler
import android.os.Looper
import android.view.View

import com.google.android.material.snackbar.Snackbar

import me.zaltato.android.classes.ZaltatoMeCallbackSimple

import tv.zaltato.android.activity.Main
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.MyWebClient
import tv.zaltato.android.v2.utils.V2Helper

class AddCardCallback(
    private val pay: BalanceCardPay,
    private val button: View
) : ZaltatoMeCallbackSimple() {

    override fun onSuccess(url: String?) {
        // A null URL stops the flow here with a message, and the working flag is cleared so the UI
        // does not stay busy.
        url ?: run {
            Snackbar.make(pay, "GetUrl is null", Snackbar.LENGTH_LONG).show()
            UiDriver.setWorking(false)
            return
        }
        UiDriver.setWorking(false)
        // Posted to the main looper so the cast to Main and the web view open run on the UI
        // thread. The web view only opens if the pay view passes V2Helper.checkVisibility.
        Handler(Looper.getMainLooper()).post {
            if (V2Helper.checkVisibility(pay)) {
                (pay.context as Main).showWebView(url, button, object : MyWebClient.WebResultListener {
                    override fun onResultCancel() {
                        UiDriver.setWorking(false)
                    }

                    override fun onResultError() {
                        UiDriver.setWorking(false)
                        Handler(Looper.getMainLooper()).post {
                            (pay.context as Main).closeWebView()
                            Snackbar.make(pay, "Error addCard", Snackbar.LENGTH_LONG).show()
                        }
                    }

                    override fun onResultSuccess() {
                        // The UI is set busy again while the pay states reload; the success() and
                        // error() branches below clear it.
                        UiDriver.setWorking(true)
                        MeData.getPayStates(object : MeData.Callback {
                            override fun success(message: String) {
                                super.success(message)
                            }

                            override fun success() {
                                UiDriver.setWorking(false)
                                Handler(Looper.getMainLooper()).post {
                                    (pay.context as Main).closeWebView()
                                    pay.showAddedCard()
                                }
                            }

                            override fun error(message: String?) {
                                UiDriver.setWorking(false)
                                Handler(Looper.getMainLooper()).post {
                                    (pay.context as Main).closeWebView()
                                    Snackbar.make(
                                        pay,
                                        "Error getState $message",
                                        Snackbar.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }, true)
                    }
                })
            }
        }
    }

    override fun onError(error: String?) {
        Snackbar.make(pay, "GetUrl error: $error", Snackbar.LENGTH_LONG).show()
        UiDriver.setWorking(false)
    }

}
