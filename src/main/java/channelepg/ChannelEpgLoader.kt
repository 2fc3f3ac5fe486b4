package channelepg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.zaltato.android.internal.EpgUpdater
import tv.zaltato.android.ui.left.list.item.EpgItemViewPrograms

/**
 * Loads every programme of the channel from the EPG server and puts it into the row; onLoaded
 * runs after. A failed load leaves the row as it is.
 */
class ChannelEpgLoader(
    private val view: EpgItemViewPrograms,
    private val channelId: Int,
    private val onLoaded: (() -> Unit)?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val items = withContext(Dispatchers.IO) { EpgUpdater().getChannel(channelId) } ?: return
        view.epg = items.filterNotNull().sortedBy { it.start }.map { EpgEntry(it) }.toTypedArray()
        onLoaded?.invoke()
    }
}
