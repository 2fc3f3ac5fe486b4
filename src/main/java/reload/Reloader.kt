package reload

import channelfilter.ChannelListModelItem
import ott.OttPlaylist
import tv.zaltato.android.internal.Playlist
import tv.zaltato.channel_list.data.ChannelListModel
import tv.zaltato.ott.data.PlaylistData

/**
 * Reads the channel list model's channels again: those of the list shown (narrowed by the main
 * data's filters and search), only those of the user's list shown while the model's list filter
 * is on.
 */
class Reloader(private val model: ChannelListModel) {
    /** [reset]: the list starts again from its top. */
    fun request(reset: Boolean) {
        val playlist = model.ottService.playlist ?: return
        val listed = (playlist.filter as? PlaylistData.Filter.CustomList)?.let { playlist.customLists.channelLists[it.id] }
        val channels = playlist.channels()
            .filter { !model.listFilterOn || listed == null || it.id in listed }
            .mapNotNull { channel -> Playlist.getChannel(channel.id)?.let { Playlist.ChannelItem(it, channel.number) } }
        model.availableChannelsState.value = ChannelListModelItem(channels, reset)
    }
}
