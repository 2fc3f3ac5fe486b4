/*
 * Orders channel items by ascending channel.order, for the full-list path of
 * MakeListOldFetchCoroutine.
 */
package tv.zaltato.android.internal

class MakeListOldOrderComparator : Comparator<Playlist.ChannelItem> {
	override fun compare(o1: Playlist.ChannelItem, o2: Playlist.ChannelItem): Int {
		return o1.channel.order.compareTo(o2.channel.order)
	}
}
