/*
 * Applies a new app state. For READY it stores the playlist packet and account key in the
 * recommendations preferences, then runs epgInit on the IO dispatcher. If the account is still the
 * same afterwards, it processes a pending progress id and, on a television device running API 26
 * or higher, schedules the channel sync job. Every state, READY or not, is then reported to the
 * current activity together with the previous state before Auth.authState is overwritten.
 */
package tv.zaltato.android.internal

import android.app.UiModeManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.recommendations.SyncChannelJobService
import appcore.AppState
import appcore.ProgressProvider

suspend fun state(state: AppState) {
    when (state) {
        AppState.READY -> {
            App.getAppContext().getSharedPreferences("zaltato.recommendations", Context.MODE_PRIVATE).edit()
                    .putString("zaltato.recommendations.packet", Playlist.packet)
                    .putString("zaltato.recommendations.key", Auth.currentAccount?.key ?: "")
                    .apply()

            // The key is captured before the suspension so the check below can tell whether the
            // account changed while the EPG was loading.
            Auth.currentAccount?.key?.let { key ->
                    withContext(Dispatchers.IO) {
                        epgInit(key)
                    }
                // If the account changed during epgInit, the progress and job steps are skipped
                // for the old key.
                if (key == Auth.currentAccount?.key) {
                    // Only positive ids count as pending; zero or negative values are ignored.
                    ProgressProvider.pendingId.takeIf { it > 0 }?.let {
                        ProgressProvider.process(it)
                    }
                    val uiModeManager = App.getAppContext().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                    if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION && Build.VERSION.SDK_INT >= 26) {
                        val context = App.getAppContext()
                        val serviceComponent = ComponentName(context, SyncChannelJobService::class.java)
                        // A fixed job id of 1 means a new schedule call replaces any earlier sync
                        // job instead of adding another.
                        val builder = JobInfo.Builder(1, serviceComponent).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(builder.build())
                    }
                }
            }
        }
        else -> {}
    }

    // onStateChanged must run before the assignment so it receives the old state as its first
    // argument.
    Auth.currentActivity?.onStateChanged(Auth.authState, state)
    Auth.authState = state
}
