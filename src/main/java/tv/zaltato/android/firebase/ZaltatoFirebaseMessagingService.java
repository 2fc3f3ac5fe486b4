/*
 * Handles Firebase Cloud Messaging callbacks. New registration tokens are posted to the user
 * service along with the OTT key and device id. Incoming messages either trigger an app action or
 * become a system notification. Token sends run off the main thread, and the outcome is kept in
 * preferences under FB_TOKEN: it holds the token after a failure and is cleared after an ok reply.
 * Data messages with a known event are handled and end processing; any other message is shown if
 * it has a notification payload, and its data is logged.
 */
package tv.zaltato.android.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.zaltato.android.ZaltatoMeSdk;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Auth;
import tv.zaltato.android.data.NetHelper;
import tv.zaltato.android.v2.data.MeData;

public class ZaltatoFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(final String token) {
        sendFirebaseToken(token);
    }

    public void sendFirebaseToken(final String token) {
        if (token == null) return;
        // The network call must not run on the main thread. A call from the main thread starts a
        // worker thread that re-enters this method, where the looper check fails and the send goes
        // ahead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendFirebaseToken(token);
                }
            }).start();
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("key", Auth.getInstance().getOttKey());
            object.put("reg_id", token);
            object.put("device_id", ZaltatoMeSdk.getDeviceId(AppSingleton.getAppContext()));
            NetHelper.sendPost(object.toString(), "https://user.provider.example/appRegID", new NetHelper.Callback() {
                @Override
                public void onSuccess(String jres) {
                    try {
                        if (jres != null) {
                            JSONObject result = new JSONObject(jres);
                            // A reply with any other status leaves FB_TOKEN unchanged. A reply
                            // without a status field throws JSONException, so the token is stored
                            // as on failure.
                            if (result.getString("status").equals("ok")) {
                                AppSingleton.getPreference().edit().putString("FB_TOKEN", null).apply();
                                Log.e(getClass().getName(), "Token send ok");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppSingleton.getPreference().edit().putString("FB_TOKEN", token).apply();
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e(getClass().getName(), "Token send err " + error);
                    AppSingleton.getPreference().edit().putString("FB_TOKEN", token).apply();
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
            // An exception while building or starting the request also stores the token under
            // FB_TOKEN.
            AppSingleton.getPreference().edit().putString("FB_TOKEN", token).apply();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message){
        super.onMessageReceived(message);
        if (message != null && message.getData() != null) {
            String event = message.getData().get("event");
            if (event != null ) {
                // UpdateKey must match exactly, while any event containing PurseUpdated refreshes
                // the balance; both return before the notification path.
                if ( event.equals("UpdateKey")) {
                    Auth.getInstance().callRestart();
                    return;
                }
                if (event.contains("PurseUpdated")) {
                    MeData.INSTANCE.getBalance(null);
                    return;
                }
            }
        }
        if (message != null) {
            RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                // Getting the channel id first also creates the channel on Android O and later if
                // it is missing.
                Notification notification1 = new NotificationCompat.Builder(this, getNotificationChannelId())
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setSmallIcon(R.drawable.nitif)
                        .setContentIntent(
                                PendingIntent.getActivity(this, 0, new Intent(), 0))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setAutoCancel(true)
                        .build();
                // With the fixed id 0, each new notification replaces the previous one posted by
                // this service.
                NotificationManagerCompat.from(getApplicationContext()).notify(0, notification1);
            }
            // Data is logged even after a notification was shown, and for events that matched
            // neither known name.
            if (message.getData() != null) {
                Log.e("FCM", "Unknown Message: " + message.getData());
            }
        }
    }

    private String getNotificationChannelId() {
        // Notification channels exist only from Android O; NotificationCompat ignores the id on
        // earlier versions, so an empty one is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) AppSingleton.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel("ZaltatoTV") == null) {
                final NotificationChannel channel = new NotificationChannel("ZaltatoTV", "BackgrounPlay", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setLightColor(Color.WHITE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
            return "ZaltatoTV";
        }
        return "";
    }

    private void updateEpg(String channel, String now_playing, long date_start) {
    }

    @Override
    public void onMessageSent(String mid) {
        super.onMessageSent(mid);
        Log.e(getClass().getName(), "Firebase Mess send " + mid);
    }

    @Override
    public void onSendError(String mid, Exception e) {
        super.onSendError(mid, e);
        Log.e(getClass().getName(), "Firebase Mess send error " + mid + "\n" + e.getMessage());
    }
}
