/*
 * Slides a newly added card in from one card width to the left over 250 ms, only while the layout
 * is open. It shows the action buttons at once and removes plain stack views when the slide ends.
 */
package tv.zaltato.android.ui.right.bill

import android.view.View
import android.view.animation.AccelerateInterpolator

internal class AddCardRunnable(
        private val card: View,
        private val layout: BillRowCardLayout
): Runnable {

    override fun run() {
        val v = card
        val l = layout
        if (l.open) {
            v.translationX = (-card.width).toFloat()
            v.animate()
                    .translationX(0f)
                    .setDuration(250L)
                    .setInterpolator(AccelerateInterpolator())
                    .withEndAction(RemoveOverlaysRunnable(l))
                    .start()
            l.onOpenAndSelect(true)
        }
    }
}
