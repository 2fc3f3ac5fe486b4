package tv.zaltato.android.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.zaltato.android.AppSingleton;

/**
 * HTTP helper of the main version. Every request goes through the application's shared OkHttp
 * client (AppSingleton.getHttpClient). The get* methods block, so callers run them off the main
 * thread; sendPost is asynchronous and reports on an OkHttp worker thread.
 */
public class NetHelper {

    private static final String TAG = "NetHelper";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Result of sendPost: onSuccess gets the body of a 200 reply, onError gets "Response code N"
     * for any other status, or the exception message.
     */
    public interface Callback {
        void onSuccess(String result);

        void onError(String message);
    }

    private static OkHttpClient client() {
        return AppSingleton.getHttpClient();
    }

    /**
     * Runs a request and returns the body of a 200 reply, or null on any other status or an I/O
     * error.
     */
    private static String execute(Request request, boolean log) {
        TrafficStats.setThreadStatsTag(0);
        try (Response response = client().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (response.code() == 200 && body != null) {
                String result = body.string();
                if (log) Log.d(TAG, request.method() + " " + request.url() + " -> " + result.length() + " chars");
                return result;
            }
            if (log) Log.e(TAG, request.method() + " " + request.url() + " -> code " + response.code());
        } catch (IOException | IllegalArgumentException e) {
            if (log) Log.e(TAG, request.method() + " " + request.url() + " -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return null;
    }

    private static Request.Builder request(String url) {
        return new Request.Builder().url(url.trim());
    }

    /**
     * GET of url; the body of a 200 reply, otherwise null. Blocks.
     */
    public static String getJSON(String url) {
        try {
            return execute(request(url).get().build(), true);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Bad url " + url);
            return null;
        }
    }

    /**
     * POST of the JSON text data to url; the body of a 200 reply, otherwise null. Blocks.
     */
    public static String getJSON_POST(String url, String data) {
        return getJSON_POST(url, data, true);
    }

    /**
     * As getJSON_POST(url, data); log false keeps frequent polls out of the log.
     */
    public static String getJSON_POST(String url, String data, boolean log) {
        try {
            return execute(request(url).post(RequestBody.create(data, JSON)).build(), log);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Bad url " + url);
            return null;
        }
    }

    /**
     * Downloads and decodes an image; null on a non-200 reply, an I/O error or undecodable data.
     * Blocks.
     */
    public static Bitmap getBitmap(String url) {
        TrafficStats.setThreadStatsTag(0);
        try (Response response = client().newCall(request(url).get().build()).execute()) {
            ResponseBody body = response.body();
            if (response.code() == 200 && body != null) {
                return BitmapFactory.decodeStream(body.byteStream());
            }
            Log.e(TAG, "Bitmap " + url + " -> code " + response.code());
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Bitmap " + url + " -> " + e.getMessage());
        }
        return null;
    }

    /**
     * Asynchronous POST of the JSON text body to url. The callback runs on an OkHttp worker
     * thread; a null callback is allowed.
     */
    public static void sendPost(String body, String url, Callback callback) {
        Request request;
        try {
            request = request(url).post(RequestBody.create(body, JSON)).build();
        } catch (IllegalArgumentException e) {
            if (callback != null) callback.onError(e.getMessage());
            return;
        }
        client().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody responseBody = response.body()) {
                    if (response.code() == 200 && responseBody != null) {
                        String result = responseBody.string();
                        if (callback != null) callback.onSuccess(result);
                    } else if (callback != null) {
                        callback.onError("Response code " + response.code());
                    }
                } catch (IOException e) {
                    if (callback != null) callback.onError(e.getMessage());
                }
            }
        });
    }
}
