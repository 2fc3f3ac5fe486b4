package tv.zaltato.android.internal

import androidx.annotation.Keep

@Keep
data class EpgFilter(val genges: IntArray, val tags: IntArray) {
	val enable = genges.isNotEmpty() || tags.isNotEmpty()

	fun isEnable() = enable

	fun check(value: EpgItem) = when {
		// An empty filter passes everything. A genre match also needs a tag match when tags exist.
		// A tag match alone passes when no genres are set.
		genges.isEmpty() && tags.isEmpty() -> true
		genges.isNotEmpty() && genges.contains(value.genre) -> {
			if (tags.isNotEmpty())
				value.tags.any { tags.contains(it) }
			else
				true
		}
		genges.isEmpty() && tags.isNotEmpty() -> value.tags.any { tags.contains(it) }
		else -> false
	}

	inline fun checkNow(channel: Channel) = !enable

	suspend fun filter(list: ArrayList<Channel>): Array<Channel> {
		if (!enable)
			return list.toTypedArray()

		val result = ArrayList<Channel>()
		// Unix seconds. A channel without a current program is dropped.
		val now = (System.currentTimeMillis() / 1000).toInt()
		list.forEach {
			val programs = Epg.getFromTime(it.id, now, 1)
			if (programs.size == 1 && check(programs[0]))
				result.add(it)
		}

		return result.toTypedArray()
	}
}
