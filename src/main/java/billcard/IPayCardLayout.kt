package billcard

import android.content.Context
import tv.zaltato.android.ui.right.bill.BillModel

/** A saved iPay card ([ipay]) in the iPay card's stack: its bank and number, one [cardWidth] wide. */
class IPayCardLayout(context: Context) : CardStackLayout(context) {
    var cardWidth = 0

    var ipay: BillModel.IPayCard? = null
        set(value) {
            field = value
            showCard()
        }

    override var data: BillCardData?
        get() = super.data
        set(value) {
            super.data = value
            showCard()
        }

    private fun showCard() {
        val card = ipay ?: return
        card.bank?.let { title.text = it.name }
        text.text = card.mask
    }
}
