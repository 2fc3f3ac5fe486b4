/*
 * Background work that, when the OTT service is ready, mirrors a list of channels into the TV
 * launcher's preview programs and reports the earliest end time of their current programmes.
 * doWork checks the service state and hands off to updateChannels on the default dispatcher.
 * updateRecommendations reads every preview program stored under one launcher channel, then
 * inserts or updates one row per given channel and deletes the stored rows that no channel
 * matched. Rows are matched by internal provider id, which holds the channel id as text.
 */
package tv.zaltato.tv_recomedations

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat.PreviewPrograms
import epg.EpgRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ott.OttService
import ott.OttState
import ott.ChannelEntry
import common.DeviceInfo

/**
 * updateRecommendations reads the application context, device scheme and EPG repository through an
 * instance of this class.
 */
class RecommendationChannelsJob(
    appContext: Context,
    params: WorkerParameters,
    val device: DeviceInfo,
    val ottService: OttService,
    val epg: EpgRepository
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // For any state other than READY nothing is synced, yet success is still returned, so
        // WorkManager does not retry the work.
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
            // The channel query parameter limits the rows to previewChannelId. A null cursor
            // leaves channelsLocal empty, so every given channel is then inserted.
            val cursor = job.applicationContext.contentResolver.query(
                PreviewPrograms.CONTENT_URI.buildUpon().appendQueryParameter("channel", previewChannelId.toString()).build(),
                null,
                null,
                null,
                null
                )

            val channelsLocal = arrayListOf<PreviewProgram>()
            if (cursor != null) {
                for (i in 0 until cursor.count) {
                    cursor.moveToPosition(i)
                    channelsLocal.add(PreviewProgram.fromCursor(cursor))
                }
                cursor.close()
            }

            // weight follows the order of channels, starting at 0 and rising by one per channel.
            // minTime stays Integer.MAX_VALUE, and is returned as such, when no channel has an EPG
            // entry.
            var weight = 0
            var minTime = Integer.MAX_VALUE
            channels.forEach { channel ->
                val time = (System.currentTimeMillis() / 1000).toInt()
                val epg = job.epg.getEpg(channel.id, time, 1).firstOrNull()

                // A matched row is reused, and removing it from channelsLocal keeps it from the
                // deletions below. Only the first match is taken, so a second stored row for the
                // same channel stays in the list and is deleted.
                val channelRow = channelsLocal.firstOrNull { it.internalProviderId == channel.id.toString() }
                val channelId = channelRow?.id
                if (channelRow != null) {
                    channelsLocal.remove(channelRow)
                }

                val values = ContentValues()
                values.put("weight", weight++)
                values.put("channel_id", previewChannelId)
                values.put("type", 4)
                values.put("title", channel.title)
                values.put("internal_provider_id", channel.id.toString())
                values.put("logo_uri", Uri.parse("https://static.streaming.example/tv/logo/${channel.id}.png").toString())
                // The poster URI carries the current milliseconds as a query value, so every run
                // writes a different URI for the same channel.
                values.put("poster_art_uri", Uri.parse("https://cache.streaming.example/screen/${channel.id}.webp?t=${System.currentTimeMillis()}").toString())
                values.put("intent_uri", Uri.parse("${job.device.scheme}://streaming.example/?channel_id=${channel.id}").toString())
                values.put("live", 1)

                if (epg != null) {
                    values.put("author", epg.author)
                    values.put("short_description", epg.description)
                    // For example, entries ending at 1000 and 900 give 900.
                    minTime = Math.min(minTime, epg.end)
                }
                if (channelId == null) {
                    job.applicationContext.contentResolver.insert(PreviewPrograms.CONTENT_URI, values)
                } else {
                    job.applicationContext.contentResolver.update(ContentUris.withAppendedId(PreviewPrograms.CONTENT_URI, channelId), values, null, null)
                }
            }

            // Rows still in the list matched none of the given channels, so each is deleted by its
            // row id.
            channelsLocal.forEach { channelRow ->
                job.applicationContext.contentResolver.delete(ContentUris.withAppendedId(PreviewPrograms.CONTENT_URI, channelRow.id), null, null)
            }

            return minTime
        }
    }
}
