package channellist

import tv.zaltato.android.ui.left.list.ChannelList

/** Hands each step of a time scroll to the list's offset. */
class ChannelListScrollCallback(private val list: ChannelList) : (Float) -> Unit {
    override fun invoke(offset: Float) {
        list.offset = offset
    }
}
