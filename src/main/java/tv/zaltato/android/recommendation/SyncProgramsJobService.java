/*
 * Keeps the TV provider's preview programs in step with a remote trend list for one channel.
 * onStartJob reads the channel id from the job extras and starts a SyncProgramsTask, which runs
 * syncPrograms on a background thread. syncPrograms goes on to createPrograms only when the
 * channel row exists and is browsable. createPrograms downloads a JSON array, turns each entry
 * into a PreviewProgram through buildProgram, and replaces the stored programs with them, then
 * sets exact alarms that deliver ACTION_INITIALIZE_PROGRAMS to matching receivers. When the task
 * ends, onPostExecute reschedules the content-triggered job for the same channel and calls
 * jobFinished, asking for a retry when createPrograms set mSyncFailed.
 */
package tv.zaltato.android.recommendation;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.data.Data;

@RequiresApi(api = Build.VERSION_CODES.O)
public class SyncProgramsJobService extends JobService {
    private static final String TAG = "SyncProgramsJobService";

    /**
     * Holds the running task so onStopJob can cancel it; onPostExecute clears it.
     */
    private SyncProgramsTask mSyncProgramsTask;
    /**
     * Reset at the start of each doInBackground and set by createPrograms when fetching or parsing
     * throws, so doInBackground's result reports failure across all channel ids it was given.
     */
    private volatile boolean mSyncFailed;
    @Override
    @SuppressLint("StaticFieldLeak")
    public boolean onStartJob(JobParameters params) {
        Log.e(this.getClass().getName(), "Starting programm Recomend");
        final JobParameters jobParams = params;
        final long channelId = getChannelId(params);
        // Returning false tells the scheduler no work is pending, so no jobFinished call is
        // expected for this run.
        if (channelId == -1L) return false;

        mSyncProgramsTask = new SyncProgramsTask(getApplicationContext()) {
            @Override
            protected void onPostExecute(final Boolean success) {
                super.onPostExecute(success);
                // Runs on success and on failure, so a job with this channel's id is scheduled
                // again either way.
                TvUtil.scheduleSyncingProgramsForChannel(SyncProgramsJobService.this, channelId);
                mSyncProgramsTask = null;
                // doInBackground returns false when fetching or parsing failed, which requests a retry here.
                jobFinished(jobParams, !success);
            }
        };
        mSyncProgramsTask.execute(channelId);
        // Returning true means the work goes on in the task, and the job stays active until
        // onPostExecute calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // cancel(true) interrupts the task, and a cancelled AsyncTask runs onCancelled instead of
        // onPostExecute, so no reschedule or jobFinished comes from the task; returning true asks
        // the scheduler to retry the job.
        if (mSyncProgramsTask != null) mSyncProgramsTask.cancel(true);
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private class SyncProgramsTask extends AsyncTask<Long, Void, Boolean> {
        private final Context mContext;

        private SyncProgramsTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            List<Long> channelIds = Arrays.asList(params);
            // With no ids there is nothing to sync, and the task reports success, so no retry is
            // requested.
            if (channelIds.isEmpty()) return true;
            mSyncFailed = false;
            // Only createPrograms sets the failure flag, so a missing or non-browsable channel
            // still counts as a success.
            for (Long id : channelIds) syncPrograms(id);
            return !mSyncFailed;
        }
    }

    private long getChannelId(final JobParameters params) {
        PersistableBundle extras = params.getExtras();
        if (extras == null) {
            return -1L;
        }
        // A missing key yields -1, the same value as missing extras, which onStartJob treats as
        // nothing to do.
        return extras.getLong(TvContractCompat.EXTRA_CHANNEL_ID, -1L);
    }


    private void syncPrograms(long id) {
        // Only the first row is read; a null cursor or an empty result skips the sync without
        // setting the failure flag.
        try (Cursor cursor = getContentResolver().query(TvContractCompat.buildChannelUri(id), null, null, null, null)) {
            if (cursor != null && cursor.moveToNext()) {
                Channel currentChannel = Channel.fromCursor(cursor);
                if (!currentChannel.isBrowsable()) {
                    Log.e(TAG, "Channel is not browsable: " + id);
                } else {
                    createPrograms(id);
                }
            }
        }
    }

    void createPrograms(final long id) {
        JSONArray arr;
        try {
            // Tags this thread's socket traffic with 0 for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(0);
            OkHttpClient client = new OkHttpClient();
            Request request_nwe = new Request.Builder().url("https://get.tvprovider.example/trendList").build();
            Response response = client.newCall(request_nwe).execute();
            // For a non-200 status nothing is deleted or inserted and mSyncFailed stays false, so
            // the job is not retried.
            if (response.code() == 200) {
                String responseBody;
                responseBody = response.body().string();
                arr = new JSONArray(responseBody);
                List<PreviewProgram> progs = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // Each entry needs img, channel_id and channel. A missing key throws
                    // JSONException before any program is deleted or inserted.
                    progs.add(buildProgram(id, o.getString("img"), o.getInt("channel_id"), o.getString("channel"), null));
                }
                // An empty array leaves the existing programs in place. The delete has no
                // selection, so it removes every preview program the provider lets this app
                // delete, not only those for id; the follow-up query is closed at once.
                if (arr.length() > 0) {
                    getContentResolver().delete(TvContractCompat.PreviewPrograms.CONTENT_URI, null, null);
                    Cursor cursor = getContentResolver().query(TvContractCompat.PreviewPrograms.CONTENT_URI, null, null, null, null);
                    if (cursor != null) cursor.close();
                }
                // Programs are inserted in the order the array lists them.
                for (PreviewProgram prog : progs) {
                    getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, prog.toContentValues());
                }
            }
            response.close();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Failed to sync programs for channel " + id, e);
            // The broadcast scheduling below still runs after a failure.
            mSyncFailed = true;
        }
        // Schedule the programs initialization broadcast for this app's receivers
        Intent intent = new Intent(TvContractCompat.ACTION_INITIALIZE_PROGRAMS);
        List<ResolveInfo> receivers =
                getPackageManager().queryBroadcastReceivers(intent, 0 /* flags */);
        // Only receivers whose package name contains "zaltato" get an alarm, each with its
        // component set explicitly on the intent.
        for (ResolveInfo r : receivers) {
            if (r.activityInfo.applicationInfo.packageName.contains("zaltato")) {
                final Intent initializeProgramsIntent = new Intent(intent)
                        .setComponent(new ComponentName(r.activityInfo.applicationInfo.packageName, r.activityInfo.name));
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, initializeProgramsIntent, 268435456);
                AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                alarmManager.getNextAlarmClock();
                // 15000 + 1000 gives 16000 ms, so each alarm fires 16 seconds after now on the
                // elapsed-realtime clock and wakes the device.
                long time = 15000L + 1000L;
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pendingIntent);
            }
        }
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    private PreviewProgram buildProgram(long tagId, String url, int id, String name, String description) {
        Uri img = Uri.parse(url + "?" + System.currentTimeMillis());
        // The intent URI carries the JSON channel_id, while setChannelId below uses the provider
        // channel tagId.
        Uri intentUri = Uri.parse("https://tvprovider.example/?channel_id=" + id);

        PreviewProgram.Builder builder = new PreviewProgram.Builder()
                .setChannelId(tagId)
                .setType(TvContractCompat.PreviewProgramColumns.TYPE_CHANNEL)
                .setTitle(name)
                .setLive(true)
                .setDescription(description)
                .setPosterArtUri(img)
                .setInteractionType(TvContractCompat.PreviewPrograms.INTERACTION_TYPE_VIEWS)
                .setBrowsable(true)
                .setIntentUri(intentUri);

        // Looks up the app's own channel by the JSON id; only when one is found does the program
        // get a preview video URI.
        tv.zaltato.android.data.Channel channel = Data.getInstance().getChannelById(id);
        if (channel != null) {
            builder.setPreviewVideoUri(Uri.parse(channel.getUrl(this)));
            builder.setLive(true);
        }

        return builder.build();
    }
}
