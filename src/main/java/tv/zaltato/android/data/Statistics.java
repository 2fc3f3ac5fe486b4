/*
 * Keeps a process-wide record of watch time per channel, loaded from a JSON array in
 * SharedPreferences and written back there. init must run before getInstance, which until then
 * returns null. Callers report played time through addWatchTime. That time builds up in memory and
 * is saved, and added to the overall total, only once the session holds at least a minute. A
 * stored version marker decides when the start time and rate flag are reset.
 */
package tv.zaltato.android.data;

import android.content.SharedPreferences;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistics {

    /**
     * Channel id to accumulated milliseconds, saved as a JSON array of {"id", "time"} objects.
     */
    private final SparseArray<Long> mChannelWatchTime;
    private final SharedPreferences mPreferences;
    private static Statistics mInstance;

    /**
     * Sum of channel time that has been flushed; time still held in mSessionWatchTime is not part
     * of it.
     */
    private long mWatchTime = 0;
    private long mSessionWatchTime = 0;
    private boolean mRatePressed;

    private Statistics(SharedPreferences preferences) {
        mPreferences = preferences;
        String channelsToPrefs = mPreferences.getString("channels_watch_time", null);
        mChannelWatchTime = new SparseArray<>();
        if (channelsToPrefs != null) {
            try {
                JSONArray array = new JSONArray(channelsToPrefs);
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    long time = object.getLong("time");
                    mChannelWatchTime.put(object.getInt("id"), time);
                    mWatchTime += time;
                }
            } catch (JSONException e) {
                // A malformed entry discards everything read so far, so the map and total start
                // empty rather than partly filled.
                e.printStackTrace();
                mChannelWatchTime.clear();
                mWatchTime = 0;
            }
        }

        int version = mPreferences.getInt("version", 0);
        // Any stored version other than this constant, including none at all (read as 0), restarts
        // the usage clock and clears the rate flag.
        if (19052001 != version) {
            mPreferences.edit()
                    .putInt("version", 19052001)
                    .putLong("startTime", System.currentTimeMillis())
                    .putBoolean("isRatePressed", false)
                    .apply();
        }
        mRatePressed = mPreferences.getBoolean("isRatePressed", false);
    }

    public static void init(SharedPreferences preferences) {
        mInstance = new Statistics(preferences);
    }

    public static Statistics getInstance() {
        return mInstance;
    }

    public void addWatchTime(int channel, long watchTime) {
        mSessionWatchTime += watchTime;
        Long time = mChannelWatchTime.get(channel);
        time = time == null ? watchTime : time + watchTime;
        mChannelWatchTime.put(channel, time);

        // Example: three calls of 25000 ms reach 75000 on the third, which adds 75000 to the
        // total, saves every channel and resets the session; the per-channel map already held each
        // amount before this point.
        if (mSessionWatchTime >= 60_000) {
            mWatchTime += mSessionWatchTime;
            writeChannelsWatch();
            mSessionWatchTime = 0;
        }
    }

    private void writeChannelsWatch() {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < mChannelWatchTime.size(); ++i) {
                int key = mChannelWatchTime.keyAt(i);
                JSONObject object = new JSONObject();
                object.put("id", key);
                object.put("time", mChannelWatchTime.get(key));
                array.put(object);
            }
            mPreferences.edit()
                    .putString("channels_watch_time", array.toString())
                    .apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts channels whose stored time is at least time ms, so 0 counts every channel in the map.
     */
    public int getChannelsCountWithTimeMin(long time) {
        int count = 0;
        for (int i = 0; i < mChannelWatchTime.size(); ++i) {
            int key = mChannelWatchTime.keyAt(i);
            if (mChannelWatchTime.get(key) >= time)
                count++;
        }
        return count;
    }

    public long getUseVersionTime() {
        long startTime = mPreferences.getLong("startTime", 0);
        // Milliseconds since the start time saved for this version, or 0 when none was saved.
        return startTime != 0 ? System.currentTimeMillis() - startTime : startTime;
    }

    public boolean isRatePressed() {
        return mRatePressed;
    }

}
