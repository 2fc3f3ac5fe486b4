package tv.zaltato.tv_recomedations

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import dn.EpgRepository
import ed.s_2
import ig.Dispatchers
import l9.withContext
import lp.OttService
import lp.OttState
import np.ChannelEntry
import r6.f_2
import r6.g_2
import r6.i_2
import zm.DeviceInfo

class RecommendationChannelsJob(
    appContext: Context,
    params: WorkerParameters,
    val device: DeviceInfo,
    val ottService: OttService,
    val epg: EpgRepository
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Work runs only when the service is READY. Success is returned either way, so WorkManager
        // does not retry a skipped run.
        if (ottService.state.value == OttState.READY) withContext(Dispatchers.Default) {
            updateChannels(this@RecommendationChannelsJob)
        }
        return Result.success()
    }

    companion object {
        // Syncs the preview programs of one launcher channel with the given channels and
        // returns the earliest programme end time found in the EPG
        @JvmStatic
        suspend fun updateRecommendations(job: RecommendationChannelsJob, previewChannelId: Long, channels: List<ChannelEntry>): Int {
            val cursor = job.applicationContext.contentResolver.query(
                i_2.a.buildUpon().appendQueryParameter("channel", previewChannelId.toString()).build(),
                null,
                null,
                null,
                null
                )

            // Holds every existing preview program of this launcher channel. Rows are matched to
            // channels by internal_provider_id.
            val channelsLocal = arrayListOf<g_2>()
            if (cursor != null) {
                for (i in 0 until cursor.count) {
                    cursor.moveToPosition(i)
                    channelsLocal.add(g_2.b(cursor))
                }
                // The cursor is closed only after every row has been copied out.
                cursor.close()
            }

            var weight = 0
            // Stays Integer.MAX_VALUE when no channel has a current EPG entry.
            var minTime = Integer.MAX_VALUE
            s_2.x2(channels).forEach { channel ->
                val time = (System.currentTimeMillis() / 1000).toInt()
                val epg = job.epg.getEpg(channel.id, time, 1).firstOrNull()

                val channelRow = channelsLocal.firstOrNull { it.a.getAsString("internal_provider_id") == channel.id.toString() }
                val channelId = channelRow?.a()
                if (channelRow != null) {
                    // Matched rows are removed here, so whatever remains after the loop belongs to
                    // channels no longer in the list.
                    channelsLocal.remove(channelRow)
                }

                val c = f_2()
                val values = c.b as ContentValues
                // Weight follows iteration order: the first channel gets 0, the next 1, and so on.
                values.put("weight", weight++)
                values.put("channel_id", previewChannelId)
                values.put("type", 4)
                values.put("title", channel.title)
                values.put("internal_provider_id", channel.id.toString())
                values.put("logo_uri", Uri.parse("https://static.streaming.example/tv/logo/${channel.id}.png").toString())
                // The millisecond timestamp makes the poster URL differ on every sync.
                values.put("poster_art_uri", Uri.parse("https://cache.streaming.example/screen/${channel.id}.webp?t=${System.currentTimeMillis()}").toString())
                values.put("intent_uri", Uri.parse("${job.device.scheme}://streaming.example/?channel_id=${channel.id}").toString())
                values.put("live", 1)

                if (epg != null) {
                    values.put("author", epg.author)
                    values.put("short_description", epg.description)
                    minTime = Math.min(minTime, epg.end)
                }
                // A new channel is inserted. A known one is updated in place, keeping its row id.
                if (channelId == null) {
                    job.applicationContext.contentResolver.insert(i_2.a, g_2(c).c())
                } else {
                    job.applicationContext.contentResolver.update(ContentUris.withAppendedId(i_2.a, channelId), g_2(c).c(), null, null)
                }
            }

            // Leftover rows have no matching channel and are deleted.
            channelsLocal.forEach { channelRow ->
                job.applicationContext.contentResolver.delete(ContentUris.withAppendedId(i_2.a, channelRow.a()), null, null)
            }

            return minTime
        }
    }
}
