package servicecards

import android.content.Context
import android.graphics.Canvas
import card.CardChild
import tv.zaltato.android.R
import tv.zaltato.android.ui.right.services.ServicesLayout

/** A mini packet's card: its name, its channels and ([priceText]) its price for the period. */
class PriceCardView(context: Context) : CardChild(context) {

    var data: ServicesLayout.RowDataMini? = null
        set(value) {
            field = value
            invalidate()
        }

    val priceText: String? get() = data?.let { price(context, it.price) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val kit = data?.packet?.channelKit ?: return
        drawTexts(canvas, kit.getName(), "${kit.sdCount} ${resources.getString(R.string.service_card_ch_10)}")
    }

    companion object {
        /** A price in kopecks, as the cards show it: "125 UAH". */
        fun price(context: Context, value: Int) = "${value / 100} ${context.getString(R.string.uah_short)}"
    }
}
