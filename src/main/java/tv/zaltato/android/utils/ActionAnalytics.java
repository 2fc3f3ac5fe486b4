/*
 * Watches user interface actions for hidden sequences downloaded from a server and opens
 * BingoActivity when a logged-in user completes one. updateData fetches the sequences through
 * OttApplication.addThread and builds two parallel arrays: mLoadedList holds each full sequence
 * and mActionList the steps still remaining. Each onAction call compares the event with the next
 * step of every sequence, dropping matched steps and restarting a sequence on a mismatch. Matching
 * is paused while recording is on and until a download has finished.
 */
package tv.zaltato.android.utils;

import android.content.Context;
import android.content.Intent;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.activity.BingoActivity;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.NetHelper;

public class ActionAnalytics {
    private static ActionAnalytics mInstance;
    /**
     * While true, onAction ignores events; stopRecording also writes "no" to the
     * settings.debug.record_action preference.
     */
    private boolean mRecording = false;
    /**
     * Soft reference, so the context may be cleared; onAction then skips launching the activity.
     */
    private SoftReference<Context> ctx;

    /**
     * Remaining steps per sequence, rebuilt from mLoadedList whenever a sequence restarts or
     * completes.
     */
    private ArrayList<Action>[] mActionList;
    /**
     * True only once a download has built both lists; updateData clears it first, so events during
     * a reload are ignored.
     */
    private boolean mFinding = false;
    private ArrayList<Action>[] mLoadedList;
    private String mFindingName = "";
    private String mText;
    private String mLink;
    private String mLinkQr;
    /**
     * Last action that matched a step, per sequence; onAction uses it to ignore a repeated event
     * instead of restarting.
     */
    private Actions[] lastAct;

    private ActionAnalytics() {

    }

    /**
     * Created lazily on the first call.
     */
    public static ActionAnalytics getInstance() {
        if (mInstance == null)
            mInstance = new ActionAnalytics();
        return mInstance;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void startRecord() {
        mRecording = true;
    }

    public void stopRecording() {
        mRecording = false;
        OttApplication.getInstance().getPreference().edit().putString("settings.debug.record_action", "no").apply();
    }

    public void updateData() {
        mFinding = false;
        OttApplication.getInstance().addThread(new Runnable() {
            @Override
            public void run() {
                String jsonStr;
                jsonStr = NetHelper.getJSON("https://user.ott-service.example/api/egg/list");
                if (jsonStr != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        // An empty array returns early, leaving mFinding false and the earlier
                        // lists in place.
                        if (jsonArray.length() < 1)
                            return;

                        // Keep only sequences supported by this app version
                        ArrayList<Integer> indexes = new ArrayList<>();
                        // Entries without a readable version are skipped.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                if (jsonArray.getJSONObject(i).getInt("version") <= 17092503) {
                                    indexes.add(i);
                                }
                            } catch (JSONException e) {
                                continue;
                            }
                        }

                        // Sized by accepted entries, so index i here maps to jsonArray index
                        // indexes.get(i).
                        mLoadedList = new ArrayList[indexes.size()];

                        for (int i = 0; i < indexes.size(); i++) {
                            JSONObject json = jsonArray.getJSONObject(indexes.get(i));
                            int ver = 0;

                            try {
                                ver = json.getInt("version");
                            } catch (JSONException e) {
                            }

                            if (ver <= 17092503) {
                                mLoadedList[i] = new ArrayList<>();
                                // These fields are shared by all sequences, so each accepted entry
                                // overwrites them and the last one's name, text and links are what
                                // BingoActivity receives.
                                mFindingName = json.getString("name");
                                mText = json.getString("text");
                                mLink = json.getString("link");

                                try {
                                    // link_qr is optional and becomes null when absent.
                                    mLinkQr = json.getString("link_qr");
                                } catch (Exception ignore) {
                                    mLinkQr = null;
                                }
                                JSONArray array = json.getJSONArray("sequence");
                                JSONObject vals;
                                int act;
                                Object o;
                                for (int j = 0; j < array.length(); j++) {
                                    vals = array.getJSONObject(j);
                                    act = vals.getInt("act");
                                    o = null;
                                    try {
                                        // value is optional; a step without one matches any value
                                        // of its action.
                                        o = vals.get("value");
                                    } catch (JSONException ignored) {
                                    }

                                    // act is an index into Actions.values(), so reordering the
                                    // enum constants changes which action each loaded step means.
                                    mLoadedList[i].add(new Action(Actions.values()[act], o));
                                }

                            } else
                                Log.e(getClass().getName(), "Actions for " + json.getInt("version"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("JSON", e.getMessage());
                        // Any parse error discards the whole download, and mFinding stays false.
                        mLoadedList = null;
                    }
                    if (mLoadedList != null) {
                        // Working lists start as copies, so removing matched steps never alters
                        // the loaded sequences.
                        mActionList = new ArrayList[mLoadedList.length];
                        for (int i = 0; i < mLoadedList.length; i++) {
                            mActionList[i] = new ArrayList<>(mLoadedList[i]);
                        }
                        lastAct = new Actions[mLoadedList.length];
                        mFinding = true;
                    }
                }
            }
        });

    }

    /**
     * For each sequence, a matching event removes the next step; a mismatch is ignored when the
     * event repeats the last matched action, otherwise the sequence restarts and the event is
     * tested again as its first step. Example with steps A, B, C: A then B leaves C; a second B is
     * ignored; D resets to A, B, C. When no steps remain, the activity is launched and the
     * sequence restarts.
     */
    public void onAction(Actions actions, Object value) {
        if (!mRecording && mFinding && mActionList != null) {
            for (int i = 0; i < mActionList.length; i++) {
                if (mActionList[i].size() > 0) {
                    if (checkAction(actions, value, mActionList[i].get(0), i)) {
                        mActionList[i].remove(0);
                    } else {
                        if (lastAct != null && lastAct[i] != null) {
                            // This return leaves the whole method, so later sequences are not
                            // checked for this event.
                            if (lastAct[i].equals(actions))
                                return;
                        }

                        mActionList[i] = new ArrayList<>(mLoadedList[i]);
                        if (checkAction(actions, value, mActionList[i].get(0), i)) {
                            mActionList[i].remove(0);
                        }
                    }
                }

                if (mActionList[i].size() == 0) {
                    Context context = ctx != null ? ctx.get() : null;
                    // The activity opens only while a context is still held and AuthTv reports a
                    // logged-in user; otherwise the finished sequence stays empty and is checked
                    // again on the next event.
                    if (context != null && AuthTv.getInstance() != null && AuthTv.getInstance().isLogged(context)) {
                        Intent intent = new Intent(context, BingoActivity.class)
                                .putExtra("key", AuthTv.getInstance().getKey())
                                .putExtra("name", mFindingName)
                                .putExtra("text", mText)
                                .putExtra("link", mLink)
                                .putExtra("link_qr", mLinkQr);
                        try {
                            context.startActivity(intent);
                        } catch (AndroidRuntimeException e) {
                            context.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        mActionList[i] = new ArrayList<>(mLoadedList[i]);
                    }
                }
            }
        }

    }

    /**
     * Returns true when the event has the step's action and either the step has no value or the
     * two values are equal by equals, which is type-sensitive, so an Integer 3 does not match a
     * Long 3. A match records the action in lastAct, a value mismatch on the same action clears
     * it, and a different action leaves it unchanged.
     */
    private boolean checkAction(Actions actions, Object value, Action action, int index) {
        boolean result = true;

        if (action.act == actions) {
            if (action.val == null) {
                lastAct[index] = actions;
            } else {
                if (action.val.equals(value)) {
                    lastAct[index] = actions;
                } else {
                    lastAct[index] = null;
                    result = false;
                }
            }

        } else {
            result = false;
        }
        return result;
    }

    public void setContext(Context applicationContext) {
        // Replaces the context used to launch BingoActivity; it is held only through a soft
        // reference.
        ctx = new SoftReference<>(applicationContext);
    }

    /**
     * Event types passed to onAction; loaded steps refer to them by ordinal.
     */
    public enum Actions {

        LIST_OPEN,
        LIST_CLOSE,
        LIST_SELECT,
        LIST_FAV,

        ROOT_OPEN,
        ROOT_CLOSE,
        ROOT_CHOICE,
        ROOT_CHOICE_CLEAR,
        ROOT_LISTS,
        ROOT_GENRES_SELECT,
        ROOT_GENRES_DESELECT,
        ROOT_TAGS_SELECT,
        ROOT_TAGS_DESELECT,

        TOOLBAR_NEXT,
        TOOLBAR_PULSE,
        TOOLBAR_ORDER,
        TOOLBAR_RATING,
        TOOLBAR_TREND,
        TOOLBAR_SEARCH,
        TOOLBAR_SEARCH_OPEN,

        SCREEN_CLICK,
        SCREEN_CLICK_DOUBLE,
        SCREEN_UP,
        SCREEN_DOWN,

        PULSE_CLICK,

        TOOLBAR_NOW,

        SETTINGS_OPEN,
        SETTINGS_CLOSE,
        SETTINGS_SELECT,
        ;
    }

    /**
     * One step of a sequence: the expected action and an optional value, where null matches any
     * value.
     */
    private class Action {
        final Actions act;
        final Object val;

        Action(Actions actions, Object value) {
            act = actions;
            val = value;
        }
    }
}
