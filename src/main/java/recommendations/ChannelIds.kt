package recommendations

import android.content.ContentUris
import android.net.Uri
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.TvContractCompat
import tv.zaltato.android.AppSingleton

/** The TV provider channels of the recommendation rows, found by name or made. */
object ChannelIds {
    fun countAssigned(channels: List<ChannelRegistry.RecChannel>) = channels.count { it.channelId >= 0 }

    /** The row's provider channel id; an existing channel of that name also sets rowId. */
    fun assign(channel: ChannelRegistry.RecChannel): Long {
        val resolver = AppSingleton.getAppContext().contentResolver
        resolver.query(TvContractCompat.Channels.CONTENT_URI, null, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val row = Channel.fromCursor(cursor)
                if (row.displayName == channel.name) {
                    channel.rowId = row.id
                    return row.id
                }
            }
        }
        val row = Channel.Builder().setType(TvContractCompat.Channels.TYPE_PREVIEW).setDisplayName(channel.name)
            .setAppLinkIntentUri(Uri.parse("https://streamtv.example/?channel_id=")).build()
        return ContentUris.parseId(resolver.insert(TvContractCompat.Channels.CONTENT_URI, row.toContentValues())!!)
    }
}
