/*
 * Flips AppState's expandRequested flag each time it is invoked.
 */
package tv.zaltato.android.ui.left.list

import tv.zaltato.android.util.AppState

object ChannelListViewLambda : () -> Unit {
    override fun invoke() {
        with(AppState) { expandRequested.value = !expandRequested.value }
    }
}
