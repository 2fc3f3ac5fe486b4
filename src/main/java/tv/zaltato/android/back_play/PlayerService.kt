/*
 * Keeps background playback running in a foreground service with a media-style notification that
 * offers play/pause and close actions. Each start request applies an optional COMMAND extra to
 * PlayerControl, makes sure the notification channel exists, and rebuilds the notification from
 * the OTT channel list and PlayerStates. It then re-posts the notification under one fixed id. The
 * actions are PendingIntents aimed back at this service, so a tap re-enters onStartCommand with a
 * new command and the notification is rebuilt to match.
 */
package tv.zaltato.android.back_play

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import android.util.Log
import com.google.android.material.color.MaterialColors
import javax.inject.Inject
import ott.OttService
import services.BaseService
import tv.zaltato.android.R
import player.PlayerControl
import player.PlayerStates

class PlayerService : BaseService() {

    @Inject
    lateinit var playerStates: PlayerStates

    @Inject
    lateinit var ottService: OttService

    @Inject
    lateinit var playerControl: PlayerControl

    /**
     * Returning null means clients cannot bind, so the service runs only through start requests.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Under START_STICKY the system may restart the service with a null intent; extras are
        // then null, no command runs, and only the notification is rebuilt.
        val extras = intent?.extras
        if (extras!=null) {
            if (extras.containsKey("COMMAND")) {
                // PLAY and PAUSE share one toggle, and which word arrives depends on the button
                // the notification showed when it was last built.
                when (val command: String? = extras.getString("COMMAND")) {
                    "PLAY", "PAUSE" -> playerControl.togglePlay()
                    "CLOSE" -> {
                        playerControl.stop(false)
                        stopSelf()
                    }
                    else -> Log.d("PlayerService", "C $command")
                }
            }
        }

        val channelId = "session_channel"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Background playing"
            val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)

            val service = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            if (service.getNotificationChannel(channelId) == null) {
                service.createNotificationChannel(chan)
            }
        }

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        // Falls back to "Unknown channel" when no channel is playing.
        val channelName = ottService.channels.get().firstOrNull()?.name ?: "Unknown channel"
        // The title is the name of the first entry in the channel list, whatever is actually
        // playing.
        notificationBuilder.setContentTitle(channelName)
        notificationBuilder.setSmallIcon(R.drawable.logo_atv)
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notificationBuilder.setColor(MaterialColors.getColor(this, R.attr.colorText, 0))
        notificationBuilder.setColorized(true)
        notificationBuilder.setOngoing(true)

        // isPaused is read after the command above has run; a paused player gets a Play action,
        // and otherwise the player gets a Pause action.
        if (playerStates.isPaused()) {
            // Request codes 10, 20 and 30 keep the three PendingIntents distinct, since intents
            // differing only in extras would otherwise resolve to one PendingIntent carrying a
            // stale COMMAND.
            val playIntent = PendingIntent.getService(this,10,
                Intent(this, PlayerService::class.java).putExtra("COMMAND", "PLAY"), PendingIntent.FLAG_IMMUTABLE)
            notificationBuilder.addAction(R.drawable.ic_play, "Play", playIntent)
        } else {
            val pauseIntent = PendingIntent.getService(this,20,
                Intent(this, PlayerService::class.java).putExtra("COMMAND", "PAUSE"), PendingIntent.FLAG_IMMUTABLE)
            notificationBuilder.addAction(R.drawable.ic_pause, "Pause", pauseIntent)
        }
        val closeIntent = PendingIntent.getService(this,30,
            Intent(this, PlayerService::class.java).putExtra("COMMAND", "CLOSE"), PendingIntent.FLAG_IMMUTABLE)
        notificationBuilder.addAction(R.drawable.ic_baseline_stop, "Close", closeIntent)
        val style = MediaStyle()
        // Index 0 is the first action added, the Play or Pause button, so the compact view shows
        // only that button.
        style.setShowActionsInCompactView(0)
        notificationBuilder.setStyle(style)
        notificationBuilder.setOnlyAlertOnce(true)
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
        notificationBuilder.setShowWhen(false)
        val notification = notificationBuilder.build()
        // Reusing one id on every start replaces the shown notification rather than adding
        // another.
        startForeground(789456, notification)

        return START_STICKY
    }
}
