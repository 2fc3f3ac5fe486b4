/*
 * Runs MakeListOldFetchCoroutine on the IO dispatcher, stores the result in Playlist.activeList
 * and notifies observers only if channel ids differ by position.
 */
package tv.zaltato.android.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MakeListOldCoroutine {
	suspend fun run() {
		val result = withContext(Dispatchers.IO) {
			MakeListOldFetchCoroutine().run()
		}

		var changed = true
		val list = Playlist.activeList
		// An empty result always counts as changed. The catch marks any failed item access as a
		// change.
		if (list.size == result.size && result.isNotEmpty()) {
			changed = false
			for (i in result.indices) {
				try {
					if (list[i].channel.id != result[i].channel.id) {
						changed = true
						break
					}
				}
				catch (_: Exception) {
					changed = true
					break
				}
			}
		}

		Playlist.activeList = result
		Playlist.clearListHandler.removeCallbacksAndMessages(null)
		if (changed) Playlist.mObservers.forEach { it.onChannelsChanged() }
	}
}
