/*
 * Foreground variant of PlayerService. start() posts an ongoing notification with the active
 * channel's title and programme. Tapping it sends a CLOSE intent back to this service, and
 * onStartCommand then stops the player and the service.
 */
package tv.zaltato.android.background;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;

public class PlayerServiceStatus extends PlayerService {

    @Override
    void start() {
        OttApplication.getInstance().setDensity(true, getResources());
        // Precondition: an active channel with a non-null now entry, as both are dereferenced
        // below.
        Channel channel = Data.getInstance().getActiveChannel();
        Notification.Builder mBuilder =
                new Notification.Builder(this)
                        .setContentIntent(PendingIntent.getService(this, 0, new Intent(this, PlayerServiceStatus.class).setAction("CLOSE"), 0))
                        .setSmallIcon(Build.VERSION.SDK_INT < 21 ? R.drawable.logotvbtn : R.drawable.logo_atv)
                        .setContentTitle(channel.title)
                        .setContentText(channel.now.title);
        // Notification id 1 identifies this foreground notification.
        startForeground(1, mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null && intent.getAction()!=null && intent.getAction().equals("CLOSE")) {
            if(mPlayer!=null)
            {
                mPlayer.stop();
                mPlayer=null;
            }
            stopSelf();
        }
        // Every other start, including a null intent, just returns the superclass's default
        // result.
        return super.onStartCommand(intent, flags, startId);
    }
}
