/*
 * Logs which boot or TV-provider broadcast arrived and then, if recommendations are supported,
 * schedules the channel sync job. The scheduling runs for every received intent, including one
 * with no action.
 */
package tv.zaltato.android.recommendation

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.os.Build
import android.util.Log
import tv.zaltato.android.utils.RecommendationUtils

/**
 * Receives broadcasts relevant to Android TV home screen integration.
 */
class RunOnInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        intent.action?.let {
            when(it) {
                Intent.ACTION_BOOT_COMPLETED -> Log.d(TAG, "ACTION_BOOT_COMPLETED received")
                TvContract.ACTION_INITIALIZE_PROGRAMS -> Log.d(TAG, "ACTION_INITIALIZE_PROGRAMS received")
                TvContract.ACTION_WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED -> Log.d(TAG, "watch next program browsable disabled")
                TvContract.ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED -> Log.d(TAG, "preview program browsable disabled")
                TvContract.ACTION_PREVIEW_PROGRAM_ADDED_TO_WATCH_NEXT -> Log.d(TAG, "preview program added to watch next   preview ")
            }
        }
        if (RecommendationUtils.isSupported(context)) {
            // Schedule the channel sync job
            val componentName = ComponentName(context, SyncChannelJobService::class.java)

            // The job id is fixed at 1, so each broadcast replaces any pending job with that id
            // instead of adding another. The job needs a network connection of any kind.
            val builder: JobInfo.Builder = JobInfo.Builder(1, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            // Below API 24, the job repeats every 60000 ms. From API 24 on, no period is set, so
            // the job runs once per schedule call.
            if (Build.VERSION.SDK_INT < 24) {
                builder.setPeriodic(60000)
            }
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?)?.let {
                it.schedule(builder.build())
            }
        }

    }

    companion object {
        private const val TAG = "RECOM_RunOnInstall"
    }
}
