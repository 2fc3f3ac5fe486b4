/*
 * Keeps the active playlist channel playing as a foreground service while the app is in the
 * background, with a media-style notification and an optional floating overlay window. onCreate
 * starts a HandlerThread, goes foreground with the notification, and starts the shared ChildLock
 * player on the channel if it is not already playing. onStartCommand reads intent extras: "TYPE"
 * set to "window" builds the overlay through makeWindow, and "STOP" or "PAUSE" (sent by the
 * notification's delete intent and action) stops the player and the service. onDestroy then
 * removes the overlay and quits the thread's looper.
 */
package tv.zaltato.android.back_play

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.annotation.Keep
import androidx.core.app.NotificationCompat

import kotlin.math.roundToInt

import player.ChildLock

import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.activity.Main as MainActivity
import tv.zaltato.android.R
import tv.zaltato.android.internal.Channel
import tv.zaltato.android.internal.Playlist

import tv.zaltato.android.v2.background_play.BackgroundFloatView as FloatingLayout

@Keep
class BackgroundService : Service() {
    /**
     * Holds the overlay currently added to the window manager, or null. makeWindow replaces it and
     * onDestroy removes it.
     */
    private var floatingView: View? = null
    private var mPlayThread: PlayHandler? = null
    private var mServiceLooper: Looper? = null


    /**
     * Bound to the background thread's looper. onDestroy quits that looper through this handler.
     */
    class PlayHandler(looper: Looper) : Handler(looper)

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Builds the notification passed to startForeground. Its title is the channel name, tapping it
     * opens the main activity, and dismissing it or pressing Pause stops playback.
     */
    private fun getNotification(ch: Channel): Notification {
        var CHANNEL_ID = ""
        // notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = "ZaltatoTV"
            val mNotificationManager =
                (App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager
            // A registered channel is reused. The channel is created only when the lookup returns
            // null, so it is set up once per install.
            var mChannel: NotificationChannel? = mNotificationManager.getNotificationChannel(CHANNEL_ID)
            if (mChannel == null) {
                mChannel = NotificationChannel(
                    CHANNEL_ID,
                    "BackgrounPlay",
                    NotificationManager.IMPORTANCE_LOW
                )
                mChannel.lightColor = Color.WHITE
                mChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                mNotificationManager.createNotificationChannel(mChannel)
            }
        }
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)

        // FLAG_CANCEL_CURRENT replaces any earlier stop intent. From S on, a mutability flag must
        // be given, so FLAG_MUTABLE is added there.
        var pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags = pendingFlags or PendingIntent.FLAG_MUTABLE
        }

        // Request codes 50 here and 20 for Pause keep the two service PendingIntents apart,
        // because PendingIntent matching ignores extras.
        val stopPendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.getService(
                this,
                50,
                Intent(this, BackgroundService::class.java).putExtra(
                    "COMMAND", "STOP"
                ),
                pendingFlags
            ) else PendingIntent.getService(
                this,
                50,
                Intent(this, BackgroundService::class.java).putExtra(
                    "COMMAND", "STOP"
                ),
                pendingFlags
            )

        notificationBuilder.setContentTitle(ch.name)
        notificationBuilder.setSmallIcon(R.drawable.logo_atv)
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // A user swipe sends "STOP" to onStartCommand, so clearing the notification ends playback
        // and the service.
        notificationBuilder.setDeleteIntent(stopPendingIntent)

        val typedValue = TypedValue()
        // The colorText attribute resolved from this service's theme becomes the colour of the
        // colorized notification.
        theme.resolveAttribute(R.attr.colorText, typedValue, true)
        notificationBuilder.setColor(typedValue.data)
        notificationBuilder.setColorized(true)

        var pendingFlags2 = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingFlags2 = PendingIntent.FLAG_IMMUTABLE
        }
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            pendingFlags2
        )
        notificationBuilder.setContentIntent(openApp)

        // This is the only action, so index 0 in the compact MediaStyle view below refers to it.
        // Its "PAUSE" command is handled the same way as "STOP".
        notificationBuilder.addAction(
            R.drawable.ic_baseline_stop,
            "Pause",
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) PendingIntent.getService(
                this,
                20,
                Intent(this, BackgroundService::class.java).putExtra(
                    "COMMAND", "PAUSE"
                ),
                0
            ) else PendingIntent.getService(
                this,
                20,
                Intent(
                    this, BackgroundService::class.java
                ).putExtra(
                    "COMMAND", "PAUSE"
                ),
                PendingIntent.FLAG_IMMUTABLE
            )
        )

        notificationBuilder.setStyle(
            androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(
                0
            )
        )

        return notificationBuilder.build()
    }

    /**
     * Shows a 16:9 floating overlay at the screen's top-left. It needs overlay permission, and the
     * window type depends on the API level.
     */
    @SuppressLint("RtlHardcoded")
    private fun makeWindow() {

        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        val minSize = Point()
        windowManager.defaultDisplay.getCurrentSizeRange(size, minSize)
        // The first point receives the smallest size range. If its x is 1080, then xx = 360 and yy
        // = 360 / 9 * 16 = 640.
        val xx = size.x / 3
        val yy = (xx.toFloat() / 9 * 16).roundToInt()
        // Removing the earlier overlay keeps repeated "window" commands from stacking views.
        floatingView?.let { windowManager.removeView(it) }
        val layout: FrameLayout = FloatingLayout(this)
        layout.layoutParams = ViewGroup.LayoutParams(yy, xx)
        layout.setBackgroundColor(Color.BLACK)
        this.floatingView = layout

        // Width yy and height xx give a landscape window, 640×360 in the example above.
        val parameters = WindowManager.LayoutParams(
            yy,
            xx,
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )
        parameters.gravity = Gravity.LEFT or Gravity.TOP
        windowManager.addView(layout, parameters)
    }

    override fun onCreate() {
        // With no active channel, the service neither goes foreground nor starts playback.
        val ch = Playlist.activeChannel
        if (ch != null) {
            val mPlayThreadBack = HandlerThread("backgroundPlay")
            mPlayThreadBack.start()
            mServiceLooper = mPlayThreadBack.looper
            mPlayThread = PlayHandler(mServiceLooper!!)
            startForeground(
                1000,
                getNotification(ch)
            )

            val player = ChildLock.player
            // A player that is already playing keeps its current channel and is not restarted.
            if (!player.isPlaying()) {
                player.setChannel(ch)
                player.play()
            }
        }
    }

    override fun onDestroy() {
        val view = floatingView
        if (view != null) {
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.removeView(view)
            floatingView = null
        }
        if (mPlayThread != null) {
            // Quitting the looper ends the HandlerThread started in onCreate.
            mPlayThread!!.looper.quit()
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // "TYPE" is checked first, so an intent carrying both extras acts only on "TYPE".
            if (intent.hasExtra("TYPE")) {
                if (intent.getStringExtra("TYPE") == "window") {
                    makeWindow()
                }
            } else if (intent.hasExtra("COMMAND")) {
                when (intent.getStringExtra("COMMAND")) {
                    "NEXT" -> {
                    }

                    "PREV" -> {
                    }

                    "STOP", "PAUSE" -> {
                        ChildLock.player.stop(true)
                        // stopSelf leads to onDestroy, which removes the overlay and quits the
                        // play thread.
                        stopSelf()
                    }
                }
            }
        }

        // Returns the base Service restart mode for every command.
        return super.onStartCommand(intent, flags, startId)
    }
}
