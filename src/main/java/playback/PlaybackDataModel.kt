package playback

import android.view.View
import tv.zaltato.android.internal.Playlist
import tv.zaltato.channel_list.ChannelListFragment
import tv.zaltato.module.row.v2.Row

/** A click on the channel list's row (case 1) plays its focused channel. */
class PlaybackDataModel(private val case: Int, private val fragment: ChannelListFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val position = (v as Row).focusPosition
        fragment.channelAdapter.channels.getOrNull(position)?.let { Playlist.setActiveChannel(it.channel.id) }
    }
}
