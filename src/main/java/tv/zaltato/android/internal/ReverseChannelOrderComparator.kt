/*
 * Orders Channel.HlsStream values by h, largest first, by swapping the compared operands.
 */
package tv.zaltato.android.internal

class ReverseChannelOrderComparator : Comparator<Channel.HlsStream> {
	override fun compare(o1: Channel.HlsStream, o2: Channel.HlsStream): Int {
		return o2.h.compareTo(o1.h)
	}

}
