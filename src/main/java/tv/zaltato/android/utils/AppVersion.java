/*
 * Caches the latest alpha, beta and production version numbers from a remote JSON endpoint in
 * shared preferences, refreshing them at most every three hours. check starts a background
 * VerChecker once that interval has passed, and the getters read the stored numbers, returning 0
 * before any successful fetch.
 */
package tv.zaltato.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;

public class AppVersion {

    public static void check(Context context) {
        if (isNeedChek(context)) {
            new VerChecker(context).execute();
        }
    }

    private static boolean isNeedChek(Context context) {
        // Three hours is 1000 * 60 * 60 * 3 = 10,800,000 ms. Without an OttApplication instance
        // the check always runs, and since verCheckTime is written only after a successful fetch,
        // failures are retried on the next call.
        return OttApplication.getInstance() == null || System.currentTimeMillis() - OttApplication.getInstance().getPreference().getLong("verCheckTime", 0) > 1000 * 60 * 60 * 3;
    }

    /**
     * Stored production version; 0 until a fetch succeeds.
     */
    public static int getRelease(Context context) {
        return OttApplication.getInstance().getPreference().getInt("verRelease", 0);
    }

    public static int getBeta(Context context) {
        return OttApplication.getInstance().getPreference().getInt("verBeta", 0);
    }

    public static int getAlpha(Context context) {
        return OttApplication.getInstance().getPreference().getInt("verAlpha", 0);
    }

    /**
     * Time of the last successful fetch in epoch milliseconds, or 0 if there has been none.
     */
    public static long getUpdateTime(Context context) {
        return OttApplication.getInstance().getPreference().getLong("verCheckTime", 0);
    }

    private static class VerChecker extends AsyncTask<Void, Void, Void> {
        private final SharedPreferences pref;

        VerChecker(Context context) {
            // Falls back to the OttPref preferences file of the given context when the application
            // instance is missing.
            pref = OttApplication.getInstance() != null ? OttApplication.getInstance().getPreference() : context.getSharedPreferences("OttPref", Context.MODE_PRIVATE);
        }

        @Override
        protected Void doInBackground(Void[] voids) {
            BufferedReader br;
            try {
                URL url = new URL("https://get.ott-service.example/app_versions");

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Only an HTTP 200 response is read; other codes store nothing.
                if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sbuilder = new StringBuilder();
                    String line;
                    try {
                        while ((line = br.readLine()) != null) {
                            sbuilder.append(line).append("\n");
                        }
                    } finally {
                        // The reader is closed and the connection released even if reading fails.
                        br.close();
                        conn.disconnect();
                    }
                    // Response keys alpha, beta and production map to verAlpha, verBeta and
                    // verRelease; a missing key throws JSONException and nothing is stored, check
                    // time included.
                    JSONObject jsonObject = new JSONObject(sbuilder.toString());
                    if (pref != null)
                        pref.edit().putLong("verCheckTime", System.currentTimeMillis())
                            .putInt("verAlpha", jsonObject.getInt("alpha"))
                            .putInt("verBeta", jsonObject.getInt("beta"))
                            .putInt("verRelease", jsonObject.getInt("production"))
                            .apply();

                }
                conn.disconnect();
            } catch (IOException | JSONException e) {
                // Network and parse failures are only logged; the unchanged check time lets the
                // next check retry.
                e.printStackTrace();
            }
            return null;
        }
    }
}
