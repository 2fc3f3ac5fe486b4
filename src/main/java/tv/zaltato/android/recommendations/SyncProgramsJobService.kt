/*
 * Brings the TV provider's preview programs for one channel in line with the programs that
 * ChannelRegistry holds for it. The channel id comes from the job extras, and the channel row is
 * read to check whether it is browsable. Existing preview rows are collected by content id,
 * matching programs are updated, new ones are inserted, and leftover rows are deleted. The sync
 * must finish within 1500 ms, and after a successful run the job reschedules itself ten minutes
 * later under the same id that SyncChannelJobService uses. It relies on ChannelRegistry.channelMap
 * having been filled by SyncChannelJobService in the same process.
 */
package tv.zaltato.android.recommendations

import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import androidx.annotation.Keep
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.internal.Epg
import recommendations.ChannelRegistry
import recommendations.ChannelRegistry.ProgramInfo

@Keep
class SyncProgramsJobService : JobService() {
    private var job: Job? = null

    /**
     * Builds one live preview program. When withDesc is true, the description is the title of the
     * first Epg item from the current time, and it falls back to program.description if Epg
     * returns nothing.
     */
    suspend fun buildProgram(channelId: Long, program: ProgramInfo, withDesc: Boolean): PreviewProgram {
        // The current time in milliseconds is appended as a query, so each build gives a different
        // poster URI.
        val posterArtUri = Uri.parse("${ChannelRegistry.posterBase}${program.id}.jpg?${System.currentTimeMillis()}")
        val intentUri = Uri.parse("tvapp://tvservice.example/?channel_id=${program.id}")
        val description = if (!withDesc) program.description else {
            // The current time is passed in whole seconds, with a count of 1.
            val items = Epg.getFromTime(program.id, (System.currentTimeMillis() / 1000).toInt(), 1)
            if (items.isNotEmpty()) items[0].title else program.description
        }
        return PreviewProgram.Builder()
            .setChannelId(channelId)
            .setContentId(program.id.toString())
            .setType(4)
            .setLogoUri(Uri.parse("https://static.tvservice.example/tv/logo/${program.id}.png"))
            .setTitle(program.title)
            .setAuthor(program.author)
            .setDescription(description)
            .setPosterArtUri(posterArtUri)
            .setIntentUri(intentUri)
            .setLive(true)
            .build()
    }

    /**
     * Returns -1 when the extras hold no channel id.
     */
    private fun getChannelId(params: JobParameters): Long =
        params.extras.getLong(TvContract.EXTRA_CHANNEL_ID, -1L)

    @SuppressLint("RestrictedApi")
    override fun onStartJob(params: JobParameters): Boolean {
        job = CoroutineScope(Dispatchers.IO + Job()).launch {
            var success = false
            val channelId = getChannelId(params)
            try {
                // An exception or timeout inside this block skips the assignment to success, so
                // success stays false and the job asks to be rescheduled.
                withTimeout(1500L) {
                    var cursor: Cursor? = null
                    try {
                        val resolver = App.getAppContext().contentResolver
                        cursor = resolver.query(TvContract.buildChannelUri(channelId), null, null, null, null)
                        // If the channel row is not found, nothing is changed, yet success is
                        // still set to true.
                        if (cursor != null && cursor.moveToNext()) {
                            val withDesc = Channel.fromCursor(cursor).isBrowsable
                            // Each pair holds the content id, which is the program id, and the
                            // provider row id.
                            val oldPrograms = ArrayList<Pair<Int, Long>>()
                            run {
                                val c = resolver.query(
                                    TvContractCompat.PreviewPrograms.CONTENT_URI.buildUpon()
                                        .appendQueryParameter("channel", channelId.toString()).build(),
                                    null, null, null, null
                                )
                                // Rows whose content id is not a number make toInt throw. They are
                                // skipped, stay out of oldPrograms, and are therefore never
                                // deleted.
                                if (c != null && c.moveToFirst()) do {
                                    try {
                                        val pp = PreviewProgram.fromCursor(c)
                                        val id = pp.contentId.toInt()
                                        oldPrograms.add(id to pp.id)
                                    } catch (e: Exception) {}
                                } while (c.moveToNext())
                                c?.close()
                            }
                            // If no registry channel has this id, programs is null, nothing is
                            // inserted or updated, and every collected row is deleted below.
                            val channel = ChannelRegistry.channelMap.values.firstOrNull { it.channelId == channelId }
                            channel?.programs?.forEach { program ->
                                val oldProgram = oldPrograms.firstOrNull { it.first == program.id }
                                if (oldProgram != null) {
                                    val uri = ContentUris.withAppendedId(TvContractCompat.PreviewPrograms.CONTENT_URI, oldProgram.second)
                                    val built = buildProgram(channelId, program, withDesc)
                                    resolver.update(uri, built.toContentValues(), null, null)
                                    // Removing the pair marks that row as kept, so the delete loop
                                    // leaves it alone.
                                    oldPrograms.remove(oldProgram)
                                } else {
                                    val built = buildProgram(channelId, program, withDesc)
                                    resolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, built.toContentValues())
                                }
                            }
                            // Programs still listed here are no longer offered by the channel
                            oldPrograms.forEach {
                                resolver.delete(ContentUris.withAppendedId(TvContractCompat.PreviewPrograms.CONTENT_URI, it.second), null, null)
                            }
                        }
                        cursor?.close()
                        success = true
                    } catch (e: Exception) {} finally { cursor?.close() }
                }
            } catch (e: Exception) {}
            // The job is finished before the follow-up is scheduled, and a reschedule is requested
            // only on failure.
            jobFinished(params, !success)
            if (success && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Reuses the id 1000 plus the channel id, so the next SyncChannelJobService run
                // cancels this pending job and replaces it.
                val info = JobInfo.Builder(
                    (1000 + channelId).toInt(),
                    ComponentName(App.getAppContext(), SyncProgramsJobService::class.java)
                )
                info.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                // 10 × 60 × 1000 = 600000 ms, so the next sync runs no sooner than ten minutes
                // later.
                info.setMinimumLatency(10 * 60 * 1000L)
                val extras = PersistableBundle()
                extras.putLong(TvContract.EXTRA_CHANNEL_ID, channelId)
                info.setExtras(extras)
                val jobScheduler = App.getAppContext()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                jobScheduler.cancel((1000 + channelId).toInt())
                jobScheduler.schedule(info.build())
            }
        }
        return true
    }

    /**
     * Cancels the sync coroutine, and returning true asks for a retry.
     */
    override fun onStopJob(params: JobParameters?): Boolean { job?.cancel(); return true }
}
