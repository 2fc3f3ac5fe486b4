/*
 * A started service that shows a foreground notification for the active channel and can show the
 * floating overlay. onCreate goes foreground only when Data has an active channel, and it also
 * starts a handler thread at that point. onStartCommand handles either a TYPE extra that recreates
 * the overlay or a COMMAND extra that stops the player or steps to the next or previous channel.
 * Channel stepping wraps around and reposts the notification under id 1000. The Data and Player
 * singletons hold the shared channel and playback state.
 */
package tv.zaltato.android.v2.background_play

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.WindowManager

import androidx.core.content.ContextCompat

import tv.zaltato.android.R
import tv.zaltato.android.activity.Main
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.player.Player
import tv.zaltato.android.v2.utils.V2Helper

class BackgroundService : Service() {

    private var mServiceLooper: Looper? = null
    private var mPlayThread: PlayThread? = null
    private var mLayout: BackgroundFloatView? = null

    override fun onCreate() {


        val data = Data.getInstance()
        val activeChannel = data.activeChannel
        // With no active channel, startForeground is not called and no thread is created, so
        // mServiceLooper and mPlayThread stay null.
        if (activeChannel != null) {

            val thread = HandlerThread("backgroundPlay")
            thread.start()

            mServiceLooper = thread.looper
            mPlayThread = PlayThread(mServiceLooper)

            // Id 1000 is reused by the NEXT and PREV branches, so their notify calls replace this
            // notification instead of adding another.
            startForeground(1000, getNotification(activeChannel, true))
        }
    }

    class PlayThread(looper: Looper?) : Handler(looper)

    private lateinit var mSession: MediaSession

    /**
     * Every caller in this class passes play = true.
     */
    private fun getNotification(ch: tv.zaltato.android.data.Channel, play: Boolean): Notification {
        return V2Helper.getNotificationBackground(this, ch, play)!!
    }

    @TargetApi(21)
    private fun createNotification(): Notification {

        return Notification.Builder(this)
                .addAction(
                        Notification.Action.Builder(
                                android.R.drawable.ic_media_pause,
                                "Pause",
                                PendingIntent.getActivity(
                                        this, 0, Intent(this, Main::class.java).addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                ),
                                0
                                )
                        ).build()
                )
                .setStyle(
                        Notification.MediaStyle()
                                .setMediaSession(mSession.sessionToken)
                                .setShowActionsInCompactView(-1)
                )
                .setColor(ContextCompat.getColor(this, R.color.blue_grey_800))
                .setSmallIcon(R.drawable.logo_atv)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setUsesChronometer(true)
                .setContentTitle("title")
                .setContentText("descr")
                .build()

    }

    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null) {
            // TYPE is checked before COMMAND, so an intent that carries both gets only the TYPE
            // handling.
            if (intent.hasExtra("TYPE")) {

                if (intent.getStringExtra("TYPE") == "WINDOW") {
                    makeWindow()
                }

            } else if (intent.hasExtra("COMMAND")) {
                // STOP and PAUSE do the same thing: stop Player, then stop the service, whose
                // onDestroy removes the overlay. Any other command value is ignored.
                when (intent.getStringExtra("COMMAND")) {
                    "STOP" -> {
                        Player.getInstance().stopPlay()
                        stopSelf()
                    }
                    "PAUSE" -> {
                        Player.getInstance().stopPlay()
                        stopSelf()
                    }
                    "NEXT" -> {
                        val data = tv.zaltato.android.data.Data.getInstance()
                        // Wraps to the first channel. With 5 channels and activePosition 4, the
                        // check 4 < 4 is false, so position 0 is set.
                        if (data.activePosition < data.channelsCount - 1) {
                            tv.zaltato.android.data.Data.getInstance()
                                    .setActiveChannelPosition(data.activePosition + 1)
                        } else {
                            tv.zaltato.android.data.Data.getInstance().setActiveChannelPosition(0)
                        }
                        // The channel is read back from Data after the position change, then
                        // played and shown in the refreshed notification.
                        Player.getInstance().play(tv.zaltato.android.data.Data.getInstance().activeChannel)

                        val notificationManager: NotificationManager =
                                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.notify(
                                1000, getNotification(
                                tv.zaltato.android.data.Data.getInstance().activeChannel,
                                true
                        )
                        )
                    }
                    "PREV" -> {
                        val data = tv.zaltato.android.data.Data.getInstance()
                        // Wraps to the last channel. With activePosition 0 and 5 channels,
                        // position 4 is set.
                        if (data.activePosition > 0) {
                            tv.zaltato.android.data.Data.getInstance()
                                    .setActiveChannelPosition(
                                            tv.zaltato.android.data.Data.getInstance().activePosition - 1
                                    )
                        } else {
                            tv.zaltato.android.data.Data.getInstance()
                                    .setActiveChannelPosition(
                                            tv.zaltato.android.data.Data.getInstance().channelsCount - 1
                                    )
                        }
                        Player.getInstance().play(tv.zaltato.android.data.Data.getInstance().activeChannel)

                        val notificationManager: NotificationManager =
                                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.notify(
                                1000, getNotification(
                                tv.zaltato.android.data.Data.getInstance().activeChannel,
                                true
                        )
                        )
                    }
                }
            }
        }

        // The default Service result lets the system restart the service with a null intent, which
        // is why the intent is null-checked above.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Any overlay already shown is removed first, so repeated WINDOW requests leave at most one
     * overlay from this service.
     */
    private fun makeWindow() {
        mLayout?.let {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.removeView(it)
        }
        mLayout = BackgroundFloatView(this)
    }

    override fun onDestroy() {
        // Removing the overlay detaches it, so it unregisters itself from Player. Quitting the
        // looper then ends the backgroundPlay thread.
        mLayout?.let {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.removeView(mLayout)
        }

        mServiceLooper?.quit()

        Log.e(javaClass.simpleName, "Service Destroy ")
        super.onDestroy()
    }
}
