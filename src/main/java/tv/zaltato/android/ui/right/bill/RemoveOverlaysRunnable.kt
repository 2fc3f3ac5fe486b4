/*
 * Removes each CardStackLayout child that is not an IPayCardLayout, iterating over a copied list
 * so the removals do not disturb the loop.
 */
package tv.zaltato.android.ui.right.bill

import androidx.core.view.children
import billcard.CardStackLayout
import billcard.IPayCardLayout

internal class RemoveOverlaysRunnable(private val layout: BillRowCardLayout): Runnable {
    override fun run() {
        layout.children.toList().forEach {
            if (it is CardStackLayout && it !is IPayCardLayout) {
                layout.removeView(it)
            }
        }
    }
}
