/*
 * Draws an account card for the bill form: the top half shows the balance and, for the money
 * account, what it lacks; the bottom half shows the account's title. When the shown data is
 * swapped, the card moves its observer so that primary and lack changes redraw it.
 */
package billing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.text.TextPaint
import poster.Poster
import tv.zaltato.android.R
import tv.zaltato.android.ui.right.bill.BillLayout

/**
 * The bill form's card of an account ([BillLayout.BillData]): index 0 the money account with its
 * balance and, in the pocket, what it lacks; index 1 the bonus account. It follows the account's
 * changes.
 */
class BillPoster(context: Context) : Poster(context), BillLayout.BillDataListener {
    private val density = resources.displayMetrics.density
    private val text = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /**
     * Unregistering from the old data stops a former account's changes from redrawing this card. A
     * side that is not BillData is skipped.
     */
    override fun onDataUpdated(from: Any, to: Any) {
        (from as? BillLayout.BillData)?.unregisterObserver(this)
        (to as? BillLayout.BillData)?.registerObserver(this)
    }

    override fun onPrimaryChanged(v: Int?) = invalidate()

    override fun onLackChanged(v: Int?) = invalidate()

    override fun drawTop(canvas: Canvas, l: Float, t: Float, r: Float, b: Float) {
        val data = data as? BillLayout.BillData ?: return
        text.textSize = 28 * density
        val amount = data.amount ?: 0
        // Amounts are in hundredths. For index 0, 12345 draws "123.45 ₴"; other indexes use
        // integer division, so 12345 draws "123".
        val value = if (data.index == 0) String.format("%.2f ₴", amount / 100f) else (amount / 100).toString()
        canvas.drawText(value, l + 16 * density, t + (b - t) / 2, text)
        val pocket = drawPocket(canvas)
        val lack = data.lack ?: 0
        // The lack line needs a positive drawPocket result and sits a third of it above b: with
        // pocket 30 it is drawn at b - 10.
        if (data.index == 0 && lack > 0 && pocket > 0) {
            text.textSize = 12 * density
            canvas.drawText(resources.getString(R.string.bill_poster_lack, lack / 100f), l + 16 * density, b - pocket / 3, text)
        }
    }

    override fun drawBottom(canvas: Canvas, l: Float, t: Float, r: Float, b: Float) {
        super.drawBottom(canvas, l, t, r, b)
        val data = data as? BillLayout.BillData ?: return
        text.textSize = 14 * density
        val title = resources.getString(if (data.index == 0) R.string.bill_poster_money else R.string.bill_poster_bonus)
        // Adding a third of the text size to the midpoint lowers the baseline, so the title sits
        // roughly centred.
        canvas.drawText(title, l + 12 * density, t + (b - t) / 2 + text.textSize / 3, text)
    }
}
