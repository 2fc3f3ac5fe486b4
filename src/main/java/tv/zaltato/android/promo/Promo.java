/*
 * Keeps one process-wide set of promo dialogs, stored as JSON strings in the "PromoDialogs"
 * preferences under each dialog's id, and launches PromoDialogActivity for a dialog once it has
 * waited its set number of minutes. Start either creates the instance, which loads stored dialogs
 * and drops expired ones, or rebinds it to a new Context. Both paths try a background download
 * whose "dialogs" array adds or updates entries that are inside their start–stop window. While any
 * dialog is incomplete, a Timer ticks every minute and moves each dialog's minute counter forward.
 * Stop cancels the timer and writes every dialog back, and the last dialog to finish triggers stop
 * itself.
 */
package tv.zaltato.android.promo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;

public class Promo {
    /**
     * Language key used as a fallback when the app locale has no string for a field.
     */
    private static final String DEFAULT_LANG = "ru";
    /**
     * Minimum gap in milliseconds between downloads, checked against the stored "updateTime"; at
     * 1000 it blocks only calls made within one second of the last write.
     */
    private static final long UPDATE_INTERVAL = 1000;

    /**
     * Created by the first Start call and reused by every later one.
     */
    private static Promo mInstance = null;
    /**
     * A soft reference, so the held Context can be reclaimed; readers check for null and return
     * quietly when it has been cleared.
     */
    private SoftReference<Context> ctx;
    private Timer timer;
    /**
     * Dialogs keyed by id, shared between the caller's thread, the Timer thread and the download
     * task.
     */
    private SparseArray<PromoDialog> mDialogs = new SparseArray<>();

    /**
     * Loads persisted dialogs, starts the minute timer if any is unfinished, then tries a
     * download.
     */
    private Promo(Context context) {
        ctx = new SoftReference<>(context);
        SharedPreferences preferences = getPrefs(context);
        // load
        try {
            Map<String, ?> dialogs = preferences.getAll();
            for (String key : dialogs.keySet()) {
                Object value = dialogs.get(key);
                if (value instanceof String) {
                    PromoDialog dialog = new PromoDialog(new JSONObject((String) value), true);
                    // Stop times are Unix seconds, hence the division by 1000. Writing null for a
                    // key removes it from SharedPreferences, so expired entries disappear.
                    if (dialog.stop < System.currentTimeMillis() / 1000) {
                        preferences.edit().putString(String.valueOf(dialog.id), null).apply();
                    } else {
                        mDialogs.put(dialog.id, dialog);
                        // startTimer creates a Timer only while timer is null, so calling it again
                        // for each loaded dialog adds no extra timers.
                        if (isActiveImpl()) {
                            startTimer();
                        }
                    }
                } else {
                    // unexpected stored value, reset everything
                    mDialogs.clear();
                    // Any non-string value makes the whole store unreliable, so it is wiped and
                    // the loop stops.
                    preferences.edit().clear().apply();
                    break;
                }
            }
        } catch (JSONException e) {
            // unreadable stored data, reset everything
            mDialogs.clear();
            preferences.edit().clear().apply();
        }
        // Also starts the timer when the loop ended without finding any active dialog.
        if (isActiveImpl()) {
            startTimer();
        }

        // A download is tried on every construction, subject to UPDATE_INTERVAL.
        tryUpdate(context);
    }

    /**
     * "updateTime" lives in a separate "Promo" preferences file and defaults to 0, so the first
     * check always passes. The fetch and merge then run on an AsyncTask thread, away from the
     * caller.
     */
    private void tryUpdate(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Promo", Context.MODE_PRIVATE);
        if (preferences.getLong("updateTime", 0) + UPDATE_INTERVAL < System.currentTimeMillis()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String j = getJSON("https://promo.example/campaigns");
                        // getJSON returns null on a non-200 status or an IOException, and in that
                        // case nothing is merged.
                        if (j != null) {
                            set(new JSONObject(j), getPrefs(context));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();

        }
    }


    /**
     * Does a blocking HTTPS GET and must run off the main thread. It returns the whole body with
     * each line followed by a newline, or null on a non-200 status or an IOException.
     */
    private String getJSON(String url_string) {
        String result = null;

        // Tags this thread's socket traffic with tag 0 for TrafficStats accounting.
        TrafficStats.setThreadStatsTag(0);
        try {
            URL url = new URL(url_string);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                if (conn.getResponseCode() == 200) {
                    String line = "";
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    try {
                        StringBuilder sbuilder = new StringBuilder();
                        while ((line = br.readLine()) != null) {
                            sbuilder.append(line).append("\n");
                        }
                        result = sbuilder.toString();
                    } finally {
                        // The reader is closed even if reading fails partway, and the connection
                        // is disconnected after it in the outer finally.
                        br.close();
                    }
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("PromoDialogs", Context.MODE_PRIVATE);
    }

    /**
     * The first tick comes after 60 s and then every 60 s, so one tick equals one minute of a
     * dialog's countdown.
     */
    private void startTimer() {
        setGiftIcon();

        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerTick();
                }
            }, 60000, 60000);
        }
    }

    /**
     * Runs on the Timer thread. Each dialog's timer() may mark it complete, stop the scheduler, or
     * post an activity launch to the main looper.
     */
    private synchronized void timerTick() {
        int count = mDialogs.size();
        for (int i = 0; i < count; i++) {
            int id = mDialogs.keyAt(i);
            PromoDialog d = mDialogs.get(id);
            d.timer();
        }
    }

    /**
     * Merges a downloaded payload. Only entries with start ≤ now ≤ stop in Unix seconds are used.
     * Known ids are updated in place and saved only when a field changed; new ids are added with a
     * fresh countdown and saved. A missing "dialogs" array returns without touching state. A
     * malformed entry ends the loop but keeps the entries already merged.
     */
    private synchronized void set(JSONObject jsonIn, SharedPreferences preferences) {
        Context context = ctx.get();
        if (context == null) {
            return;
        }
        JSONArray json;
        try {
            json = jsonIn.getJSONArray("dialogs");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (json.length() > 0) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject dialog = json.getJSONObject(i);
                    // Example: start 1000, stop 2000 and now 1500 pass the window check. With now
                    // at 2001 the entry is skipped, and any copy already in memory stays
                    // unchanged.
                    long start = dialog.getLong("start");
                    long stop = dialog.getLong("stop");
                    long now = System.currentTimeMillis() / 1000;
                    if (now >= start && now <= stop) {

                        int id = dialog.getInt("id");
                        PromoDialog promoDialog = mDialogs.get(id);
                        if (promoDialog != null) {
                            if (promoDialog.update(dialog)) {
                                preferences.edit().putString(String.valueOf(id), promoDialog.getJSON()).apply();
                            }
                        } else {
                            PromoDialog newDialog = new PromoDialog(dialog, false);
                            mDialogs.put(id, newDialog);
                            if (isActiveImpl()) {
                                startTimer();
                            }
                            preferences.edit().putString(String.valueOf(id), newDialog.getJSON()).apply();
                        }
                    }

                    // The update time is written once per processed entry, so an empty array
                    // leaves it as it was.
                    context.getSharedPreferences("Promo", Context.MODE_PRIVATE).edit().putLong("updateTime", System.currentTimeMillis()).apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void setGiftIcon() {
        Context context = ctx.get();
        if (context == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Context context = ctx.get();
                }
            });
        }
    }

    /**
     * The first call builds the instance; later calls rebind it to the given Context, check for
     * updates and restart the timer when needed.
     */
    public static void Start(Context context) {
        if (mInstance == null) {
            mInstance = new Promo(context);
        } else {
            mInstance.start(context);
        }
    }

    private void start(Context context) {
        // The old reference is cleared before it is replaced.
        ctx.clear();
        ctx = new SoftReference<>(context);
        this.tryUpdate(context);
        if (isActiveImpl()) {
            startTimer();
        }
    }

    /**
     * A cancelled Timer cannot be reused, so the field is nulled and startTimer builds a new one
     * later. After saving, the Context is cleared, so merges and launches do nothing until Start
     * rebinds it.
     */
    private void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Context context = ctx.get();
        if (context != null) {
            // The clear() in the same editor removes ids that are no longer in memory.
            // SharedPreferences applies clear before the puts, so the rewritten dialogs, with
            // their counters and completion flags, survive.
            SharedPreferences.Editor preferences = getPrefs(context).edit().clear();
            int count = mDialogs.size();
            for (int i = 0; i < count; i++) {
                int id = mDialogs.keyAt(i);
                PromoDialog d = mDialogs.get(id);
                String json = d.getJSON();
                preferences.putString(String.valueOf(id), json);
            }
            preferences.apply();
        }
        ctx.clear();
    }

    /**
     * Does nothing if Start was never called.
     */
    public static void Stop() {
        if (mInstance != null) {
            mInstance.stop();
        }
    }

    /**
     * True only when an instance exists and at least one of its dialogs is still incomplete.
     */
    public static boolean isActive() {
        return mInstance != null && mInstance.isActiveImpl();
    }

    /**
     * False with no dialogs; true as soon as one dialog is found that is not complete.
     */
    private boolean isActiveImpl() {
        if (mDialogs == null || mDialogs.size() == 0) {
            return false;
        }
        int count = mDialogs.size();
        for (int i = 0; i < count; i++) {
            int id = mDialogs.keyAt(i);
            PromoDialog d = mDialogs.get(id);
            if (!d.complete) {
                return true;
            }
        }
        return false;
    }

    /**
     * One campaign: title, text and button labels keyed by language code, the action URL, a
     * start–stop window in Unix seconds, the minutes to wait (startMinutes) and the minutes waited
     * so far (nowMinutes).
     */
    private class PromoDialog {

        HashMap<String, String> title = new HashMap<>();
        HashMap<String, String> text = new HashMap<>();
        HashMap<String, String> action_text = new HashMap<>();
        HashMap<String, String> close_text = new HashMap<>();

        public int id;
        String action;
        int nowMinutes;
        int startMinutes;
        long start;
        long stop;
        boolean complete;

        /**
         * local is true when reading from preferences, where the counter and completion flag were
         * saved; server data starts a fresh countdown. Every listed key is required, as are the
         * four strings for each language, so a missing one throws JSONException.
         */
        PromoDialog(JSONObject json, boolean local) throws JSONException {
            this.id = json.getInt("id");
            this.startMinutes = json.getInt("minutes");
            this.start = json.getLong("start");
            this.stop = json.getLong("stop");
            if (local) {
                this.nowMinutes = json.getInt("nowMinutes");
                this.complete = json.getBoolean("complete");
            } else {
                this.complete = false;
                this.nowMinutes = 0;
            }
            this.action = json.getString("action");
            JSONObject languages = json.getJSONObject("lang");
            Iterator<String> iterator = languages.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject lang = languages.getJSONObject(key);
                text.put(key, lang.getString("text"));
                action_text.put(key, lang.getString("action"));
                close_text.put(key, lang.getString("close"));
                title.put(key, lang.getString("title"));
            }
        }

        /**
         * Writes the same shape the constructor reads with local = true, so a saved dialog loads
         * back unchanged. The four loops build one object per language: the first map that meets a
         * language creates it and later maps add their field. Returns null if building the JSON
         * fails.
         */
        String getJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("minutes", startMinutes);
                json.put("start", start);
                json.put("stop", stop);
                json.put("nowMinutes", nowMinutes);
                json.put("action", action);
                json.put("complete", complete);

                JSONObject languages = new JSONObject();
                JSONObject lang;

                for (String key : text.keySet()) {
                    try {
                        lang = languages.getJSONObject(key);
                    } catch (JSONException e) {
                        lang = new JSONObject();
                    }
                    lang.put("text", text.get(key));
                    languages.put(key, lang);
                }

                for (String key : action_text.keySet()) {
                    try {
                        lang = languages.getJSONObject(key);
                    } catch (JSONException e) {
                        lang = new JSONObject();
                    }
                    lang.put("action", action_text.get(key));
                    languages.put(key, lang);
                }

                for (String key : close_text.keySet()) {
                    try {
                        lang = languages.getJSONObject(key);
                    } catch (JSONException e) {
                        lang = new JSONObject();
                    }
                    lang.put("close", close_text.get(key));
                    languages.put(key, lang);
                }

                for (String key : title.keySet()) {
                    try {
                        lang = languages.getJSONObject(key);
                    } catch (JSONException e) {
                        lang = new JSONObject();
                    }
                    lang.put("title", title.get(key));
                    languages.put(key, lang);
                }
                json.put("lang", languages);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return json.toString();
        }

        /**
         * Parses the incoming entry as a fresh dialog and copies only the fields that differ.
         * nowMinutes and complete are never touched, so a running countdown survives a refresh.
         * Language strings merge: new or changed keys are applied, and keys missing from the
         * update are kept. A parse error leaves the dialog unchanged and returns false.
         */
        public boolean update(JSONObject json) {
            boolean needSave = false;
            try {
                PromoDialog temp = new PromoDialog(json, false);

                if (temp.start != start) {
                    start = temp.start;
                    needSave = true;
                }

                if (temp.stop != stop) {
                    stop = temp.stop;
                    needSave = true;
                }

                if (temp.startMinutes != startMinutes) {
                    startMinutes = temp.startMinutes;
                    needSave = true;
                }

                if ((action == null && temp.action != null) || (action != null && !action.equals(temp.action))) {
                    action = temp.action;
                    needSave = true;
                }

                for (String key : temp.text.keySet()) {
                    String value = temp.text.get(key);
                    if (value != null && !value.equals(text.get(key))) {
                        text.put(key, value);
                        needSave = true;
                    }
                }
                for (String key : temp.action_text.keySet()) {
                    String value = temp.action_text.get(key);
                    if (value != null && !value.equals(action_text.get(key))) {
                        action_text.put(key, value);
                        needSave = true;
                    }
                }
                for (String key : temp.close_text.keySet()) {
                    String value = temp.close_text.get(key);
                    if (value != null && !value.equals(close_text.get(key))) {
                        close_text.put(key, value);
                        needSave = true;
                    }
                }
                for (String key : temp.title.keySet()) {
                    String value = temp.title.get(key);
                    if (value != null && !value.equals(title.get(key))) {
                        title.put(key, value);
                        needSave = true;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return needSave;
        }

        /**
         * Called once a minute. Past its stop time the dialog marks itself complete and stops the
         * scheduler if no other dialog is active. Otherwise nowMinutes counts up to startMinutes,
         * and once it gets there the dialog is launched. Example: startMinutes 3 launches on the
         * third tick and startMinutes 0 on the first. With no Context, the launch is retried on
         * later ticks.
         */
        void timer() {
            if (stop < System.currentTimeMillis() / 1000) {
                complete = true;
                if (!isActiveImpl()) {
                    stop();
                }
            }

            if (!complete) {
                if (nowMinutes < startMinutes) {
                    nowMinutes++;
                }
                if (nowMinutes >= startMinutes) {
                    final Context context = ctx.get();
                    if (context != null) {
                        // Ticks come from the Timer thread, so the launch is posted to the main
                        // looper, and getIntent then runs there.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            context.startActivity(getIntent(context));
                        } else {
                            Handler handler = new Handler(context.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    context.startActivity(getIntent(context));
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * Fills the activity extras using the app locale's language and falls back to the ru
         * string for each field. A field missing in both is put as null, and the activity hides
         * that button. Building the intent marks the dialog complete and may stop the scheduler,
         * so a dialog is launched only once.
         */
        private Intent getIntent(Context context) {
            Intent intent = new Intent(context.getApplicationContext(), PromoDialogActivity.class);
            Bundle bundle = new Bundle();
            String lang = OttApplication.getInstance().locale.getLanguage();
            String textTemp = text.get(lang);
            String titleTemp = title.get(lang);
            String closeText = close_text.get(lang);
            String actionText = action_text.get(lang);


            if (titleTemp == null) {
                titleTemp = title.get(DEFAULT_LANG);
            }
            bundle.putString(PromoDialogActivity.TITLE, titleTemp);

            if (textTemp == null) {
                textTemp = text.get(DEFAULT_LANG);
            }
            bundle.putString(PromoDialogActivity.TEXT, textTemp);

            if (closeText == null) {
                closeText = close_text.get(DEFAULT_LANG);
            }
            bundle.putString(PromoDialogActivity.CLOSE_TEXT, closeText);
            if (actionText == null) {
                actionText = action_text.get(DEFAULT_LANG);
            }
            bundle.putString(PromoDialogActivity.ACTION_TEXT, actionText);
            bundle.putString(PromoDialogActivity.ACTION_URL, this.action);
            bundle.putInt(PromoDialogActivity.DIALOG_ID, this.id);
            intent.putExtras(bundle);
            this.complete = true;
            if (!isActiveImpl()) {
                stop();
            }
            return intent;
        }
    }
}
