package epgsource

import tv.zaltato.android.internal.EpgItem

/**
 * The EPG guide's programmes by channel, kept in the repository's [programs] (its [channels] the
 * ids in the order they came); [onChanged] hears each change.
 */
class ChannelCache(private val programs: MutableMap<Int, List<EpgItem>>, private val channels: MutableList<Int>) {
    var onChanged: () -> Unit = {}

    fun replaceAll(update: Map<Int, List<EpgItem>>) {
        programs.clear()
        channels.clear()
        this += update
    }

    operator fun plusAssign(update: Map<Int, List<EpgItem>>) {
        update.forEach { (id, items) -> if (programs.put(id, items) == null) channels += id }
        onChanged()
    }
}
