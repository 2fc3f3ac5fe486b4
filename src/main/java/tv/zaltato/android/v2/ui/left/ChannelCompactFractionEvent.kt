package tv.zaltato.android.v2.ui.left

/**
 * Tells a ChannelList observer the list's new compact fraction.
 */
class ChannelCompactFractionEvent(val list: ChannelList, val fraction: Float) : (ChannelList.ChannelListObserver) -> Unit {
    override fun invoke(observer: ChannelList.ChannelListObserver) {
        observer.onCompactFraction(fraction)
    }
}
