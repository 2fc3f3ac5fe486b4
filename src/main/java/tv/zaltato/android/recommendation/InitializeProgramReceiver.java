/*
 * On any broadcast it receives, it hands off to TvUtil.scheduleSyncingChannel to schedule the
 * channel sync; the handler is marked as needing API 26 or later.
 */
package tv.zaltato.android.recommendation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class InitializeProgramReceiver extends BroadcastReceiver {
    private static final String TAG = "INITIALIZE ChannelsRcvr";

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void onReceive(Context context, Intent intent) {
        TvUtil.scheduleSyncingChannel(context);
    }
}
