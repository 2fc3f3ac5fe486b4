/*
 * Loads the stored recommendations packet into ChannelRegistry and starts one program-sync job per
 * channel. The packet and UI language are read first, the registry is cleared and reloaded on the
 * IO dispatcher, and if any channel lacks an id then every channel is passed through
 * ChannelIds.assign. Each channel then gets a SyncProgramsJobService job that carries its id in
 * the extras. The job reports a reschedule only when the packet is missing, loading fails or an
 * exception is thrown.
 */
package tv.zaltato.android.recommendations

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.media.tv.TvContract
import android.os.Build
import android.os.PersistableBundle
import androidx.annotation.Keep
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.zaltato.android.AppSingleton as App
import appcore.AppConfig
import recommendations.ChannelIds
import recommendations.ChannelRegistry

@Keep
class SyncChannelJobService : JobService() {
    /**
     * Keeps the running coroutine so onStopJob can cancel it.
     */
    private var job: Job? = null

    /**
     * Returning true keeps the job open until jobFinished is called at the end of the coroutine.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        job = CoroutineScope(Dispatchers.Main).launch {
            val success = try {
                val prefs = App.getAppContext()
                    .getSharedPreferences("zaltato.recommendations", MODE_PRIVATE)
                // With no stored packet, success is false and the job asks to be rescheduled.
                val packet = prefs.getString("zaltato.recommendations.packet", null)
                if (packet != null) {
                    val key = prefs.getString("zaltato.recommendations.key", "")
                    val language = AppConfig.language ?: Locale.getDefault().language
                    // Any other language falls back to "uk", so "de" becomes "uk".
                    val lang = when (language) { "uk" -> "uk"; "ru" -> "ru"; "en" -> "en"; else -> "uk" }
                    // The map is emptied before loading, so SyncProgramsJobService, which searches
                    // channelMap, does not see channels left over from an earlier load.
                    ChannelRegistry.channelMap.clear()
                    val loaded = withContext(Dispatchers.IO) { ChannelRegistry.load(packet, lang) }
                    if (loaded) {
                        val channels = ChannelRegistry.channels()
                        // Give ids to channels that do not have one yet
                        if (ChannelIds.countAssigned(channels) < channels.size) {
                            // Once even one id is missing, every channel is passed through
                            // ChannelIds.assign again and the returned id is stored on it.
                            channels.forEach {
                                val channelId = ChannelIds.assign(it)
                                it.channelId = channelId
                                // Browsable requests are made only for channels with a negative
                                // rowId, and only on API 26 and above.
                                if (it.rowId < 0L && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    TvContract.requestChannelBrowsable(App.getAppContext(), channelId)
                                }
                            }
                        }
                        // One program sync job per channel, job id offset by 1000
                        channels.forEach { channel ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // The job id is 1000 plus the channel id, so channel 7 gets job
                                // 1007, the same id SyncProgramsJobService uses when it
                                // reschedules itself.
                                val info = JobInfo.Builder(
                                    (1000 + channel.channelId).toInt(),
                                    ComponentName(App.getAppContext(), SyncProgramsJobService::class.java)
                                )
                                info.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                val extras = PersistableBundle()
                                extras.putLong(TvContract.EXTRA_CHANNEL_ID, channel.channelId)
                                info.setExtras(extras)
                                val jobScheduler = App.getAppContext()
                                    .getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                                // Cancelling first drops any pending run for this channel,
                                // including a delayed one queued by SyncProgramsJobService.
                                jobScheduler.cancel((1000 + channel.channelId).toInt())
                                jobScheduler.schedule(info.build())
                            }
                        }
                    }
                    loaded
                } else false
            } catch (e: Exception) { false }
            jobFinished(params, !success)
        }
        return true
    }

    /**
     * Cancels the coroutine, and returning true asks the scheduler to retry.
     */
    override fun onStopJob(params: JobParameters?): Boolean { job?.cancel(); return true }
}
