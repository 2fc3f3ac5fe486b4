/*
 * Produces the channel array for the current view and schedules the next rebuild. With no custom
 * list selected, full-list channels are picked by the active format and ordered by channel.order
 * or by position in a ranking; a selected custom list supplies its own items and order. With the
 * filter on, only channels accepted by Playlist.nativeInSelected remain, and each one's current
 * program sets its flag and the time Playlist.makeList runs again.
 */
package tv.zaltato.android.internal

class MakeListFetchCoroutine {
	/**
	 * Smallest program stop time in seconds seen in this run; a fresh instance per run starts it
	 * at Int.MAX_VALUE.
	 */
	private var earliestStop: Int = Int.MAX_VALUE

	suspend fun run(): Array<Playlist.ChannelItem> {
		val output = ArrayList<Playlist.ChannelItem>()
		val cl = Playlist.customLists
		if (cl != null) {
			if (cl.currentIndex < 0) {
				val fList = Playlist.fullList.channelIds()
				val activeFormatId = Playlist.activeFormatId
				val srt = Playlist.sort
				if (srt < 0) {
					for ((order, id) in fList.withIndex()) {
						val channel = Playlist.internalGetChannel(id)
						if (channel != null) {
							addIfMatches(channel, order, output, activeFormatId)
						}
					}

					if (output.size > 1) {
						output.sortWith(MakeListOrderComparator())
					}
				} else {
					// Sort 0 reads the "top" ranking and any positive sort reads "trends". A
					// missing ranking leaves output empty, and ranking position is kept without
					// sorting.
					val sortList = Playlist.sorts[if (srt == 0) "top" else "trends"]
					sortList?.let { thisList ->
						for ((order, id) in thisList.withIndex()) {
							if (id in fList) {
								val channel = Playlist.internalGetChannel(id)
								if (channel != null) {
									addIfMatches(channel, order, output, activeFormatId)
								}
							}
						}
					}
				}
			} else {
				cl.items()?.let { list ->
					for (item in list) {
						val channel = Playlist.internalGetChannel(item.id)
						if (channel != null) {
							output.add(Playlist.ChannelItem(channel, item.customOrder))
						}
					}
				}
			}
		}

		if (!Playlist.filter.enable) {
			for (item in output) {
				item.channel.nowProgramFiltered = false
			}
			return output.toTypedArray()
		}

		val finalList = ArrayList<Playlist.ChannelItem>()
		for (item in output) {
			val isSelected = Playlist.nativeInSelected(item.channel.id)
			if (isSelected) {
				val seconds = (System.currentTimeMillis() / 1000).toInt()
				val programs = Epg.getFromTime(item.channel.id, seconds, 1)
				item.channel.nowProgramFiltered = false
				if (programs.size == 1) {
					val program = programs[0]
					if (earliestStop > program.stop) earliestStop = program.stop
					item.channel.nowProgramFiltered = !Playlist.filter.check(program)
				}
				finalList.add(item)
			} else {
				item.channel.nowProgramFiltered = false
			}
		}

		// Channels whose current program failed the filter are dropped here, though their
		// nowProgramFiltered flag stays set.
		val result = finalList.filter { !it.channel.nowProgramFiltered }
		// For example, a program ending 300 s from now gives 300000 ms. A stop already passed
		// reschedules after 60 s. If no program was read, Int.MAX_VALUE seconds gives a very large
		// delay.
		val millis = (earliestStop * 1000L) - System.currentTimeMillis()
		// rebuild the list when the earliest current program ends
		Playlist.updateListHandler.postDelayed({ Playlist.makeList() }, if (millis <= 0) 60000 else millis)
		return result.toTypedArray()
	}

	private fun addIfMatches(channel: Channel, order: Int, output: ArrayList<Playlist.ChannelItem>, activeFormatId: Int) {
		val matched = when (activeFormatId) {
			-3 -> channel.streams?.source != null			// source
			-2 -> channel.fav								// fav
			-1 -> true										// all
			0 -> channel.hd									// hd
			else -> channel.format == activeFormatId		// single format
		}

		if (matched) output.add(Playlist.ChannelItem(channel, order))
	}
}
