package tv.zaltato.android.ui.left.list

import state.AppState

object ChannelListViewLambda : () -> Unit {
    /**
     * Each call flips expandRequested, whatever its current value.
     */
    override fun invoke() {
        with(AppState) { expandRequested.value = !expandRequested.value }
    }
}
