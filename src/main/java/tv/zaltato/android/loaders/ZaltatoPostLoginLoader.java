/*
 * Loads the logged-in user's profile from a given status URL on a background thread and returns it
 * as a Bundle. A successful Bundle (result true) carries user_id, name, key, token and image; a
 * failed one carries an error text. Only successful results are cached, so a restarted load
 * delivers them again, while a failure is fetched anew.
 */
package tv.zaltato.android.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ZaltatoPostLoginLoader extends AsyncTaskLoader<Object> {

    /**
     * Last delivered Bundle, reused by onStartLoading only when its result flag is true.
     */
    Bundle bundleResult;
    private final String statusUrl;

    public ZaltatoPostLoginLoader(Context context, String statusUrl) {
        super(context);
        this.statusUrl = statusUrl;
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
    }

    @Override
    protected void onStartLoading() {
        if (bundleResult != null && bundleResult.getBoolean("result")) {
            deliverResult(bundleResult);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Object data) {
        // Every delivered object must be a Bundle, or this cast throws ClassCastException.
        bundleResult = (Bundle)data;
        super.deliverResult(data);
    }

    @Override
    public Bundle loadInBackground() {
        Bundle result = new Bundle();
        try {
            URL url = new URL(statusUrl);
            // statusUrl must use https, because the connection is cast to HttpsURLConnection.
            HttpsURLConnection urlConnection =
                (HttpsURLConnection)url.openConnection();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder total = new StringBuilder();
                try {
                    for (String line; (line = br.readLine()) != null; ) {
                        total.append(line).append('\n');
                    }
                } finally {
                    br.close();
                    urlConnection.disconnect();
                }
                String s = total.toString();
                JSONObject jsonObject = new JSONObject(s);
                String status = jsonObject.getString("status");
                // Any missing field, including error on a non-ok reply, throws JSONException and
                // ends in the catch below with result false.
                if (status.equals("ok")) {
                    result.putString("user_id", jsonObject.getString("user_id"));
                    result.putString("name", jsonObject.getString("name"));
                    result.putString("key", jsonObject.getString("key"));
                    result.putString("token", jsonObject.getString("token"));
                    result.putString("image", jsonObject.getString("image"));
                    result.putBoolean("result", true);
                    return result;
                } else {
                    result.putString("error", jsonObject.getString("error"));
                }
            } else {
                // For example, a 404 reply gives the error "ResponseCode 404" and result false.
                result.putString("error", "ResponseCode " + responseCode);
            }
            urlConnection.disconnect();
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            // The prefix tells the two failure kinds apart, for example "Exception IO: " followed
            // by the exception message.
            result.putString("error", "Exception " +
                (ex instanceof IOException ? "IO: " : "JSON: ")
                + ex.getMessage());
        }
        result.putBoolean("result", false);
        return result;
    }

}
