/*
 * Posts recommendation notifications for the home screen on leanback devices below API O.
 * onHandleIntent calls getRecomendation, which downloads the trend list and turns each JSON entry
 * into a RecommendationItem. While doing so it fetches each poster through getBitmap, falling back
 * to a bundled drawable. Each item then becomes a ContentRecommendation notification whose content
 * intent opens Splash with a channel URI. Any fetch or parse failure makes getRecomendation return
 * null, and then no notifications are posted.
 */
package tv.zaltato.android.recommendation;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.recommendation.app.ContentRecommendation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.R;
import tv.zaltato.android.activity.Splash;
import tv.zaltato.android.utils.StaticHelper;

public class UpdateRecommendationsService extends IntentService {

    private static final String TAG = "ZaltatoRecommendationService";

    /**
     * Created on the first intent that gets past the checks and reused after that.
     */
    private NotificationManager mNotificationManager;


    public UpdateRecommendationsService() {
        super(TAG);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (!StaticHelper.isLeanback(getApplicationContext())) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
        } catch (Exception ignored) {
            return;
        }
        Log.e(this.getClass().getName(), "onHandleIntent Recomend");
        RecommendationItem[] items = getRecomendation();
        if (items == null) {
            return;
        }

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent pendingIntent;
        // The notification id is the item's channel_id, so two entries with the same channel_id
        // replace each other's notification; the id tag "Post1" is the same for every item.
        for (RecommendationItem item : items) {
            ContentRecommendation.Builder contentRecommendationBuilder = new ContentRecommendation.Builder().setBadgeIcon(R.drawable.zaltato_box);
            pendingIntent = buildPendingIntent(item);
            // The second setBadgeIcon overrides zaltato_box with logo_atv.
            contentRecommendationBuilder.setIdTag("Post1")
                    .setBadgeIcon(R.drawable.logo_atv)
                    .setTitle(item.title)
                    .setRunningTime(10212L)
                    .setSortKey("1.0")
                    .setAutoDismiss(true)
                    .setColor(ContextCompat.getColor(this, R.color.accent))
                    .setGroup("Trending")
                    .setStatus(ContentRecommendation.STATUS_AVAILABLE)
                    .setContentTypes(new String[]{"android.contentType.video", "android.contentType.news"})
                    .setText(item.text)
                    .setContentImage(item.img)
                    .setContentIntentData(ContentRecommendation.CONTENT_INTENT_TYPE_ACTIVITY, pendingIntent, 0, null);
            mNotificationManager.notify(item.id, contentRecommendationBuilder.build().getNotificationObject(getApplicationContext()));
        }
    }

    private RecommendationItem[] getRecomendation() {
        JSONArray arr;
        HttpsURLConnection urlConnection = null;
        try {
            urlConnection = (HttpsURLConnection) new URL("https://get.tvprovider.example/trendList").openConnection();
            // Any status other than 200 disconnects and falls through to return null.
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String str;
                while ((str = bufferedReader.readLine()) != null) {
                    // Rejoins the body line by line, putting each newline back before JSON
                    // parsing.
                    sb.append(str).append("\n");
                }
                bufferedReader.close();
                urlConnection.disconnect();
                arr = new JSONArray(sb.toString());

                // The array has one slot per entry; a missing key in any entry throws
                // JSONException, so the method returns null instead of a partial array.
                RecommendationItem[] itemsArr = new RecommendationItem[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    RecommendationItem item = new RecommendationItem(o.getString("channel"), null, o.getString("img"), o.getInt("channel_id"));
                    // Downloads each poster synchronously while parsing; getBitmap already falls
                    // back when decoding fails, so this covers non-200 responses and IO errors,
                    // where it returns null.
                    item.img = getBitmap(o.getString("img"));
                    if (item.img == null)
                        item.img = BitmapFactory.decodeResource(getResources(), R.drawable.logotvbtn);
                    itemsArr[i] = item;
                }
                return itemsArr;
            } else {
                urlConnection.disconnect();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    private Bitmap getBitmap(String url) {
        try {
            TrafficStats.setThreadStatsTag(0);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(false);
            // Connect and read each time out after 3 seconds, which bounds the wait for each
            // poster.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream sm = connection.getInputStream();
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inSampleSize = 0;
                Bitmap bitmap = BitmapFactory.decodeStream(sm, null, op);
                connection.disconnect();
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logotvbtn);
                }
                return bitmap;
            } else {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns a plain Intent; setContentIntentData in onHandleIntent takes it together with the
     * activity intent type.
     */
    private Intent buildPendingIntent(RecommendationItem item) {
        Intent detailsIntent = new Intent(this, Splash.class);
        detailsIntent.setData(Uri.parse("https://tvprovider.example/?channel_id=" + item.id));
        return detailsIntent;
    }

    /**
     * The constructor stores imgUrl and turns a null text into ""; img stays null until
     * getRecomendation fills it.
     */
    private class RecommendationItem {
        final int id;
        protected final String title;
        protected final String text;
        protected Bitmap img;
        String imgUrl;

        RecommendationItem(String title, String text, String img, int id) {
            this.id = id;
            this.title = title;
            this.text = text == null ? "" : text;
            this.imgUrl = img;
        }
    }
}
