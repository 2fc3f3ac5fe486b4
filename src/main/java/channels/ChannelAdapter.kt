package channels

import channellist.ChannelListAdapter
import images.ImageManager
import tv.zaltato.android.internal.Playlist

/**
 * The Hilt generation's channel rows: the K3 channel list's rows, with the channel's logo when an
 * [imageManager] is given, and larger text when [option] (the list type setting) is "big".
 */
class ChannelAdapter(private val imageManager: ImageManager? = null, private val option: String = "normal") : ChannelListAdapter() {
    fun submit(items: List<Playlist.ChannelItem>) {
        channels = items
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.row.textSize = if (option == "big") 22f else 16f
        val logo = imageManager?.getLogo(channels[position].channel.id)
        logo?.setBounds(0, 0, holder.row.lineHeight * 2, holder.row.lineHeight * 2)
        holder.row.setCompoundDrawables(logo, null, null, null)
    }
}
