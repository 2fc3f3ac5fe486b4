/*
 * On the ACTION_STOP broadcast, stops the shared player if one exists and clears the Data and
 * AuthTv state; it ignores every other action.
 */
package tv.zaltato.android.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.player.Player;

public class PlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is matched case-insensitively.
        if (intent.getAction().equalsIgnoreCase("tv.zaltato.android.ACTION_STOP")) {
            if(Player.getInstance()!=null)
                Player.getInstance().stop();
            Data.clear();
            AuthTv.clear();
        }
    }
}
