/*
 * Turns incoming Firebase messages into tappable system notifications that open MainActivity.
 * Messages whose data event is UpdateKey or PurseUpdated are dropped, as are messages without a
 * notification payload, title or body. Otherwise every data pair is copied onto the launch intent,
 * which is wrapped in a PendingIntent and posted through a channel named after its own id.
 */
package tv.zaltato.android.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import tv.zaltato.android.MainActivity
import tv.zaltato.android.R

class FCMService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Only these two event values end the method early; any other event, or none, falls
        // through to the display path.
        when (remoteMessage.data["event"]) {
            "UpdateKey" -> return
            "PurseUpdated" -> return
        }

        remoteMessage.notification?.let { notification ->
            val notificationBody = notification.body ?: return
            val notificationTitle = notification.title ?: return

            val intent = Intent(this, MainActivity::class.java)
            // Copying the data pairs as extras lets MainActivity read the message data when the
            // user taps the notification.
            for ((k,v) in remoteMessage.data) {
                intent.putExtra(k, v)
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // Request code 0 with FLAG_UPDATE_CURRENT makes each message overwrite the extras of
            // the previous PendingIntent, and FLAG_ONE_SHOT lets it fire once. From API 31 a
            // mutability flag is required, so FLAG_IMMUTABLE is added only there.
            val pendingIntent =
                PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
                )

            val channelId = getString(R.string.default_notification_channel_id)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.nitif)
                .setContentTitle(notificationTitle)
                .setContentText(notificationBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Creating a channel whose id already exists does not change its importance, so
            // repeating this on every message leaves user settings in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }

            // The fixed id 0 makes a new message replace the notification already shown instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build())
        }
    }

    override fun onNewToken(token: String) {
        // A new token needs no handling here.
    }
}
