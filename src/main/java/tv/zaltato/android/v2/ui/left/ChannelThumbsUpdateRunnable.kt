package tv.zaltato.android.v2.ui.left

/**
 * Re-delivers a thumbs update to the list on the main thread.
 */
class ChannelThumbsUpdateRunnable(private val list: ChannelList, private val type: Int) : Runnable {
    override fun run() {
        list.updateThumbs(type)
    }
}
