/*
 * Fetches provider login details from a fixed HTTPS endpoint on a background thread and returns
 * them in a Bundle. As in the post-login loader, only a result whose result flag is true is
 * cached, so a failure is fetched again when loading restarts.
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

public class ZaltatoPreLoginLoader extends AsyncTaskLoader<Object> {

    Bundle bundleResult;

    public ZaltatoPreLoginLoader(Context context) {
        super(context);
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
    }

    @Override
    protected void onStartLoading() {
        // A cached success is delivered again without a request; otherwise a new background load
        // starts.
        if (bundleResult != null && bundleResult.getBoolean("result")) {
            deliverResult(bundleResult);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Object data) {
        bundleResult = (Bundle)data;
        super.deliverResult(data);
    }

    @Override
    public Bundle loadInBackground() {
        Bundle result = new Bundle();
        try {
            URL url = new URL("https://auth.provider.example/login/provider");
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
                // Unlike the post-login loader, the status value is copied without being checked,
                // so any reply that has login and login_back counts as a success.
                result.putString("status", jsonObject.getString("status"));
                result.putString("login", jsonObject.getString("login"));
                result.putString("login_back", jsonObject.getString("login_back"));
                result.putBoolean("result", true);
                return result;
            } else {
                // A non-200 code such as 500 gives the error "ResponseCode 500" and result false.
                result.putString("error", "ResponseCode " + responseCode);
            }
            urlConnection.disconnect();
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            // A missing key or malformed body arrives here as a JSON error and a network failure
            // as an IO error, both with result false.
            result.putString("error", "Exception " +
                (ex instanceof IOException ? "IO: " : "JSON: ")
                + ex.getMessage());
        }
        result.putBoolean("result", false);
        return result;
    }

}
