package tv.zaltato.android.v2.ui.right.balance

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Gaps of the transactions list: each BalanceOpenedTransaction is set apart from the previous
 * transaction by its own divider (0 within a minute, 8dp within a day, 16dp for another day, 24dp
 * for another year). The list is reversed, so the previous transaction lies to the right.
 */
class BalanceOpenedItemDecorator : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = (view as? BalanceOpenedTransaction)?.getDivider() ?: 0
    }
}
