/*
 * Static helpers that schedule the recommendation jobs and read channel rows from the TV provider.
 * scheduleSyncingChannel registers a periodic SyncChannelJobService job, and only on leanback
 * devices. scheduleSyncingProgramsForChannel registers a SyncProgramsJobService job that is
 * triggered by changes under one channel's URI and carries that channel's id in its extras. The
 * query helpers each open a cursor over the provider's channel table and close it with
 * try-with-resources.
 */
package tv.zaltato.android.recommendation;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.TvContractCompat;

import java.util.ArrayList;

import tv.zaltato.android.utils.StaticHelper;

@SuppressLint("Registered")
@RequiresApi(api = Build.VERSION_CODES.O)
public class TvUtil extends IntentService {
    private static final long INITIAL_DELAY = 5000L;

    /**
     * Added to a channel id to form its program-sync job id, keeping those ids apart from job id 1
     * used by scheduleSyncingChannel for non-negative channel ids.
     */
    private static final long CHANNEL_JOB_ID_OFFSET = 1000L;

    private static final String[] CHANNELS_PROJECTION = {
            TvContractCompat.Channels._ID,
            TvContractCompat.Channels.COLUMN_DISPLAY_NAME,
            TvContractCompat.Channels.COLUMN_BROWSABLE
    };

    public TvUtil(String name) {
        super(name);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleSyncingChannel(Context context) {
        if (!StaticHelper.isLeanback(context)) {
            return;
        }
        ComponentName componentName = new ComponentName(context, SyncChannelJobService.class);
        // Fixed job id 1, so scheduling again replaces the existing periodic job instead of adding
        // another.
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(1, componentName);
        jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // 15 * 60 * 1000 = 900000 ms, one run every 15 minutes.
        jobInfoBuilder.setPeriodic(15 * 60 * 1000L);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(jobInfoBuilder.build());
        }
    }

    /**
     * Counts every channel row, browsable or not; a null cursor gives 0.
     */
    public static int getNumberOfChannels(Context context) {
        int count = 0;
        try (Cursor cursor = context.getContentResolver()
                .query(TvContractCompat.Channels.CONTENT_URI, CHANNELS_PROJECTION, null, null, null)) {
            if (cursor != null) count = cursor.getCount();
        }
        return count;
    }

    public static long getIdOfChannel(Context context) {
        long channelId = -1L;
        try (Cursor cursor = context.getContentResolver()
                .query(TvContractCompat.Channels.CONTENT_URI, CHANNELS_PROJECTION, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column 0 is _ID under CHANNELS_PROJECTION; with no rows the result stays -1.
                    channelId = cursor.getLong(0);
                }
            }
        }
        return channelId;
    }

    public static ArrayList<ChInfo> getChannels(Context context) {
        ArrayList<ChInfo> js = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver()
                .query(TvContractCompat.Channels.CONTENT_URI, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Channel channel = Channel.fromCursor(cursor);
                        js.add(new ChInfo(channel.getId(), channel.getDisplayName(), channel.isBrowsable()));
                    } while (cursor.moveToNext());
                }
            }
        }
        return js;
    }

    public static void scheduleSyncingProgramsForChannel(Context context, long channelId) {
        ComponentName componentName = new ComponentName(context, SyncProgramsJobService.class);
        // For example, channel 7 gets job id 7 + 1000 = 1007.
        JobInfo.Builder jobInfo = new JobInfo.Builder(getJobIdForChannelId(channelId), componentName);
        Uri channelUri = TvContractCompat.buildChannelUri(channelId);
        jobInfo.addTriggerContentUri(
                new JobInfo.TriggerContentUri(channelUri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // Zero update and max delays let the job run as soon as a change under the channel URI is
        // seen.
        jobInfo.setTriggerContentMaxDelay(0L);
        jobInfo.setTriggerContentUpdateDelay(0L);

        PersistableBundle extras = new PersistableBundle();

        extras.putLong(TvContractCompat.EXTRA_CHANNEL_ID, channelId);
        jobInfo.setExtras(extras);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // Cancelling first drops any pending run with this id before the new trigger is
            // registered.
            jobScheduler.cancel(getJobIdForChannelId(channelId));
            jobScheduler.schedule(jobInfo.build());
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.e(getClass().getName(), "onHandleIntent Recomend SJ " + intent);
    }

    private static int getJobIdForChannelId(long channelId) {
        // The cast keeps only the low 32 bits, so channel ids beyond the int range wrap around.
        return (int) (channelId + CHANNEL_JOB_ID_OFFSET);
    }

    static class ChInfo {
        final long id;
        final String displayName;
        final boolean browsable;

        ChInfo(long id, String name, boolean b) {
            this.id = id;
            displayName = name;
            browsable = b;
        }
    }
}
