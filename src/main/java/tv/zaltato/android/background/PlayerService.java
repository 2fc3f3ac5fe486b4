/*
 * Abstract bound service that holds a PlayerClass handed over by a client. The client reaches the
 * service through ServiceBinder; setPlayer stores the player, then calls the subclass's start
 * hook. onDestroy drops the reference.
 */
package tv.zaltato.android.background;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import androidx.annotation.Nullable;

import tv.zaltato.android.player.PlayerClass;

public abstract class PlayerService extends Service {

    private ServiceBinder binder = new ServiceBinder();

    PlayerClass mPlayer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setPlayer(PlayerClass playerClass) {
        mPlayer = playerClass;
        // start runs after mPlayer is set, so subclasses may use the player in it.
        start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mPlayer = null;
    }

    /**
     * Package-private hook that subclasses implement to begin their work once a player is set.
     */
    abstract void start();

    public PlayerClass getPlayer() {
        return mPlayer;
    }

    public class ServiceBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
