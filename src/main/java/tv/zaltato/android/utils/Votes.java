/*
 * Singleton that downloads the vote list on a background thread, refreshes it with a Timer and
 * passes updates to registered observers on the main thread. updateList parses the JSON into Vote
 * objects, swaps mVotes when the list is non-empty and schedules the next refresh; getItemList
 * fetches one vote's items and sums their values. Stop cancels the timer, sets mStopped so running
 * fetches cannot reschedule, drops observers and clears the list. getActualVotes filters the
 * current list by channel and sorts it by start.
 */
package tv.zaltato.android.utils;

import android.app.Application;
import android.database.Observable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.NetHelper;

public class Votes {
    private static Votes mInstance;
    private Timer mListUpdateTimer;
    private boolean mStopped;

    public class Vote {
        public int channel_id;
        public String code;
        public String title;
        public String text;
        public String cover;
        public int expire;
        public int order;
        public int showCount;
        public long start;
        public long stop;
        public boolean multi;

        /**
         * When true, svg holds two parsed raw SVG images; otherwise svg stays null.
         */
        public boolean customChecker;
        public SVG[] svg;
    }

    public class VoteItem {
        public String title;
        public String text;
        public String logo;
        public int id;
        public boolean checked;
        public int value;
    }

    /**
     * Values for Vote.showCount; NO_SHOW_COUNT is also the default when the server omits
     * show_count.
     */
    public static int NO_SHOW_COUNT = 0;
    public static int SHOW_COUNT_AFTER = 1;
    public static int SHOW_COUNT_ALLWAYS = 2;

    private ArrayList<Vote> mVotes = new ArrayList<>();

    private final VotesObservable mObservable = new VotesObservable();

    /**
     * Construction starts the first fetch at once, so the list stays empty until it completes.
     */
    private Votes() {
        updateList();
    }

    public ArrayList<Vote> getActualVotes(int channel_id) {
        ArrayList<Vote> votes = new ArrayList<Vote>();
        if (mVotes != null) {
            for (Vote vote: mVotes) {
                // A channel_id of zero or less means the vote applies to every channel.
                if (vote.channel_id <= 0 || channel_id == vote.channel_id) {
                    votes.add(vote);
                }
            }

            // Ascending by start; Collections.sort is stable, so votes with equal start keep list
            // order.
            Collections.sort(votes, new VoteStartComparator());
        }

        return votes;
    }

    public void getItemList(final String code) {
        OttApplication.getInstance().addThread(new Runnable() {
            @Override
            public void run() {
                // Without an auth key nothing is fetched and observers hear nothing.
                if (AuthTv.getInstance() != null && AuthTv.getInstance().getKey() != null) {
                    String json = NetHelper.getJSON("https://user.tvportal.example/api/vote/items?lang=" + OttApplication.getInstance().getLang() + "&code=" + code + "&key=" + AuthTv.getInstance().getKey());

                    try {
                        if (json != null) {
                            ArrayList<VoteItem> vItems = new ArrayList<>();
                            int expire = 0;
                            long maxValue = 0;
                            JSONObject jObject = new JSONObject(json);
                            JSONArray jArray = jObject.getJSONArray("list");
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject json_data = jArray.getJSONObject(i);
                                VoteItem vItem = new VoteItem();

                                vItem.title = json_data.getString("title");
                                // isNull is true for a missing key or a JSON null, and both become
                                // a null field.
                                if (!json_data.isNull("text")) {
                                    vItem.text = json_data.getString("text");
                                } else {
                                    vItem.text = null;
                                }
                                if (!json_data.isNull("logo")) {
                                    vItem.logo = json_data.getString("logo");
                                } else {
                                    vItem.logo = null;
                                }
                                vItem.id = json_data.getInt("id");

                                vItem.checked = json_data.getBoolean("vote");
                                vItem.value = json_data.getInt("value");
                                // Sum of all item values, passed on as count: values 3, 5 and 2
                                // give 10.
                                maxValue += vItem.value;

                                vItems.add(vItem);
                            }

                            // A missing list, expire or required item field throws, and the whole
                            // response is dropped without notifying.
                            expire = jObject.getInt("expire");

                            // An empty list produces no notification.
                            if (vItems.size() > 0) {
                                mObservable.notifyUpdateItemList(code, vItems, expire, maxValue);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Refreshes an existing instance, or creates one, whose constructor starts the fetch.
     */
    public static void reInit() {
        if (mInstance != null) {
            mInstance.updateList();
        } else {
            mInstance = new Votes();
        }
    }

    /**
     * After this, getInstance builds a fresh instance with mStopped false.
     */
    public static void Stop() {
        if (mInstance != null) {
            mInstance.stop();
            mInstance = null;
        }
    }

    /**
     * Synchronised with setTimer, so a fetch that finishes during stop either installs its timer
     * before it is cancelled here or sees mStopped and schedules nothing.
     */
    private synchronized void stop() {
        mStopped = true;
        if (mListUpdateTimer != null) {
            mListUpdateTimer.cancel();
            mListUpdateTimer.purge();
            mListUpdateTimer = null;
        }

        mObservable.unregisterAll();

        mVotes.clear();
    }

    public static Votes getInstance() {
        if (mInstance == null) {
            mInstance = new Votes();
        }
        return mInstance;
    }

    private void updateList() {
        OttApplication.getInstance().addThread(new Runnable() {
            @Override
            public void run() {
                String json = NetHelper.getJSON("https://user.tvportal.example/api/vote/list?lang=" + OttApplication.getInstance().getLang());

                try {
                    if (json != null) {
                        ArrayList<Vote> vList = new ArrayList<>();
                        // Each element needs code, title, text, cover, channel_id, expire, multi,
                        // start and stop; one missing key aborts the whole list and triggers the
                        // short retry.
                        JSONArray jArray = new JSONArray(json);
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject json_data = jArray.getJSONObject(i);

                            Vote vote = new Vote();

                            vote.code = json_data.getString("code");
                            vote.title = json_data.getString("title");
                            vote.text = json_data.getString("text");
                            vote.cover = json_data.getString("cover");
                            vote.channel_id = json_data.getInt("channel_id");
                            vote.expire = json_data.getInt("expire");

                            vote.multi = json_data.getBoolean("multi");
                            vote.start = json_data.getLong("start");
                            vote.stop = json_data.getLong("stop");
                            // order and show_count are optional, falling back to -1 and
                            // NO_SHOW_COUNT.
                            try {
                                vote.order = json_data.getInt("order");
                            } catch (JSONException e) {
                                vote.order = -1;
                            }
                            try {
                                vote.showCount = json_data.getInt("show_count");
                            } catch (JSONException e) {
                                vote.showCount = NO_SHOW_COUNT;
                            }

                            // init euro hearts
                            Application app = null;
                            // The Application comes from ActivityThread.currentApplication by
                            // reflection for each vote; if it cannot be obtained, customChecker
                            // stays false and no SVG is loaded.
                            try {
                                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                                Method method = activityThreadClass.getMethod("currentApplication");
                                app = (Application) method.invoke(null, (Object[]) null);
                            } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                                Log.e(getClass().getName(), "APP ERRR");
                            }

                            if (app != null) {
                                try {
                                    // euro_checker is optional; only when true are the two raw SVG
                                    // resources parsed, and a parse error aborts the whole list
                                    // and retries.
                                    vote.customChecker = json_data.getBoolean("euro_checker");
                                } catch (JSONException e) {
                                    vote.customChecker = false;
                                }
                                if (vote.customChecker) {
                                    vote.svg = new SVG[2];
                                    vote.svg[0] = SVG.getFromInputStream(app.getResources().openRawResource(R.raw.eurovision_heart));
                                    vote.svg[1] = SVG.getFromInputStream(app.getResources().openRawResource(R.raw.eurovision_heart_fill));
                                }
                            }

                            vList.add(vote);
                        }

                        // An empty response keeps the previous list and skips notification but
                        // still schedules the regular refresh.
                        if (vList.size() > 0) {
                            mVotes = vList;

                            mObservable.notifyUpdateList();
                        }

                        // refresh again in 3 hours
                        setTimer(10800000L);
                    }
                } catch (JSONException | SVGParseException e) {
                    e.printStackTrace();
                    // retry soon after an error
                    setTimer(5000L);
                }
            }
        });
    }

    /**
     * Replaces any pending timer, so one refresh is scheduled at a time; each call creates a new
     * Timer with its own thread.
     */
    private synchronized void setTimer(long interval) {
        if (mStopped) {
            return;
        }
        if (mListUpdateTimer != null) {
            mListUpdateTimer.cancel();
            mListUpdateTimer.purge();
        }
        mListUpdateTimer = new Timer();
        mListUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateList();
            }
        }, interval);
    }

    /**
     * The new observer is called at once on the caller's thread so it can read the current list
     * without waiting for the next refresh.
     */
    public void registerObserver(Observer obs) {
        mObservable.registerObserver(obs);
        obs.onUpdateVotesList();
    }

    public void unregisterObserver(Observer obs) {
        // android.database.Observable throws IllegalStateException for an observer that is not
        // registered; ignoring it makes repeated unregistering harmless.
        try {
            mObservable.unregisterObserver(obs);
        } catch (IllegalStateException e) { /* ignore */ }
    }

    public interface Observer {
        void onUpdateVotesList();
        void onUpdateItemList(String code, ArrayList<VoteItem> items, int expire, long count);
    }

    private class VotesObservable extends Observable<Observer> {
        public void notifyUpdateList() {
            // Off the main thread the call re-posts itself to the main looper, so observers always
            // run on the main thread.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyUpdateList();
                    }
                });
            } else {
                for (int i=0; i<mObservers.size(); i++) {
                    mObservers.get(i).onUpdateVotesList();
                }
            }
        }

        /**
         * Same re-posting as notifyUpdateList; the final arguments are captured by the posted
         * Runnable.
         */
        public void notifyUpdateItemList(final String code, final ArrayList<VoteItem> items, final int expire, final long count) {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyUpdateItemList(code, items, expire, count);
                    }
                });
            } else {
                for (int i = 0; i < mObservers.size(); i++) {
                    mObservers.get(i).onUpdateItemList(code, items, expire, count);
                }
            }
        }
    }

    private class VoteStartComparator implements Comparator<Vote> {
        @Override
        public int compare(Vote s1, Vote s2) {
            // Orders by start time ascending; equal starts compare as 0.
            return (s1.start > s2.start) ? 1 : ((s1.start < s2.start) ? -1 : 0);
        }
    }
}
