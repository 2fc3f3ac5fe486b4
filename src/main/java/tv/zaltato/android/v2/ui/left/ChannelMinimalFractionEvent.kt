package tv.zaltato.android.v2.ui.left

/**
 * Tells a ChannelList observer the list's new minimal fraction.
 */
class ChannelMinimalFractionEvent(val list: ChannelList, val fraction: Float) : (ChannelList.ChannelListObserver) -> Unit {
    override fun invoke(observer: ChannelList.ChannelListObserver) {
        observer.onMinimalFraction(fraction)
    }
}
