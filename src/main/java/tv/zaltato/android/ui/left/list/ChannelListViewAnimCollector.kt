/*
 * Moves the list view's EPG fraction to 1 on true or 0 on false, first cancelling any running
 * animation; equal values change nothing.
 */
package tv.zaltato.android.ui.left.list

import android.animation.ValueAnimator
import kotlinx.coroutines.flow.FlowCollector

class ChannelListViewAnimCollector<T>(private val listView: ChannelListView) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val f: Float = if (value) 1f else 0f
        listView.epgAnimator?.cancel()
        if (listView.epgFraction != f) {
            // A positive epgFractionStep1 animates the change; otherwise it jumps at once.
            if (listView.epgFractionStep1 > 0f) {
                listView.epgAnimator = ValueAnimator.ofFloat(listView.epgFraction, f).apply {
                    addUpdateListener { listView.applyEpgFraction(it.animatedValue as Float) }
                    start()
                }
            } else {
                listView.applyEpgFraction(f)
            }
        }
    }
}
