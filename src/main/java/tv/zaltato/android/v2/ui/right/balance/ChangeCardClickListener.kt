/*
 * Passes a click on to changeCard of the pay view held by the given listener.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.view.View

internal class ChangeCardClickListener(private val animation: ShowAddedCardListener) : View.OnClickListener {

    override fun onClick(v: View?) {
        animation.pay.changeCard()
    }

}
