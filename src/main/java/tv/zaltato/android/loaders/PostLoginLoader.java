/*
 * Exchanges a social-login token for account details on a background thread. The caller's bundle
 * gives "type" as one of the google, facebook or vk view ids, plus "token" and, for vk, "email".
 * loadInBackground posts these as JSON together with the tracker client id, a version number and
 * the device id, then returns a new Bundle. A success carries user_id, name, key, token, image and
 * result true; every failure carries result false and an "error" text. deliverResult caches the
 * last bundle, so onStartLoading re-delivers a success without a new request but retries after a
 * failure.
 */
package tv.zaltato.android.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import me.zaltato.android.ZaltatoMeSdk;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;

public class PostLoginLoader extends AsyncTaskLoader<Object>
{
    /**
     * The caller's request parameters, read only inside loadInBackground.
     */
    private final Bundle bundle;
    /**
     * Last delivered result; null until the first delivery.
     */
    Bundle bundleResult;

    public PostLoginLoader(Context context, Bundle bundle)
    {
        super(context);
        this.bundle = bundle;
    }

    @Override
    protected void onAbandon()
    {
        super.onAbandon();
    }

    @Override
    protected void onStartLoading()
    {
        // Example: on the first start the result is null, so a load is forced. After a successful
        // result the cached bundle is re-delivered, and after a failed one the request is sent
        // again.
        if (bundleResult == null || !bundleResult.getBoolean("result"))
            forceLoad();
        else
            deliverResult(bundleResult);
    }

    @Override
    public void deliverResult(Object data)
    {
        // The cast holds because loadInBackground returns a Bundle on every path.
        bundleResult = (Bundle)data;
        super.deliverResult(data);
    }

    @Override
    public Bundle loadInBackground()
    {
        // This local result bundle shadows the field, so the request parameters are read through
        // this.bundle.
        Bundle bundle = new Bundle();
        try
        {
            JSONObject jsonParam = new JSONObject();
            int type = this.bundle.getInt("type");
            // For any other type value, no type or token fields are added and the request is still
            // sent.
            if (type == R.id.google)
            {
                jsonParam.put("type", "google");
                jsonParam.put("code", this.bundle.getString("token"));
            }
            else if (type == R.id.facebook)
            {
                jsonParam.put("type", "facebook");
                jsonParam.put("access_token", this.bundle.getString("token"));
            }
            else if (type == R.id.vk)
            {
                jsonParam.put("type", "vk");
                jsonParam.put("access_token", this.bundle.getString("token"));
                jsonParam.put("email", this.bundle.getString("email"));
            }
            // The client id is read from the tracker's "&cid" field.
            jsonParam.put("google_client_id", OttApplication.getInstance().getDefaultTracker(getContext()).get("&cid"));
            jsonParam.put("version", 17011801);
            jsonParam.put("device_id", ZaltatoMeSdk.getDeviceId(getContext()));

            String parametersUrl = jsonParam.toString();

            URL url = new URL("https://auth.ott-provider.example/android");
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            //set headers and method
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The fixed length counts UTF-8 bytes, not characters, to match what the UTF-8 writer
            // sends; a non-ASCII character counts as two or more bytes.
            urlConnection.setFixedLengthStreamingMode(parametersUrl.getBytes("UTF-8").length);
            urlConnection.setRequestProperty("Content-Language", "en-US");

            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(parametersUrl);
            writer.flush();
            writer.close();
            outputStream.close();
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            // Any non-200 code becomes an error such as "ResponseCode 500".
            if (responseCode == HttpsURLConnection.HTTP_OK)
            {
                // The reply's "status" is "ok" on success; otherwise "error" holds the reason

                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                try
                {
                    // The body is rejoined line by line with newlines, which the JSON parser
                    // accepts as whitespace.
                    while ((line = responseStreamReader.readLine()) != null)
                    {
                        stringBuilder.append(line).append("\n");
                    }
                }
                finally
                {
                    // Runs even if reading throws, so the reader is closed and the connection
                    // released before the exception reaches the catch below.
                    responseStreamReader.close();
                    urlConnection.disconnect();
                }

                JSONObject response = new JSONObject(stringBuilder.toString());
                // A missing status field, or any missing field in the ok branch, throws
                // JSONException and ends up as a "JSON:" error.
                if (response.getString("status").equals("ok"))
                {
                    bundle.putString("user_id", response.getString("user_id"));
                    bundle.putString("name", response.getString("name"));
                    bundle.putString("key", response.getString("key"));
                    bundle.putString("token", response.getString("token"));
                    bundle.putString("image", response.getString("image"));
                    bundle.putBoolean("result", true);
                    return bundle;
                }
                else
                    bundle.putString("error", response.getString("error"));
            }
            else
                bundle.putString("error", "ResponseCode " + responseCode);
            // Reached only on the non-200 path and the server-error path; the success path has
            // already disconnected and returned.
            urlConnection.disconnect();

        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
            // Produces an error text such as "Exception IO: " followed by the exception message.
            bundle.putString("error", "Exception " + (e instanceof IOException ? "IO: " : "JSON: ") + e.getMessage());
        }
        // Success returns early, so only failures reach this line.
        bundle.putBoolean("result", false);
        return bundle;
    }
}
