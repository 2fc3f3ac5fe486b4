package tv.zaltato.android.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ZaltatoCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// CAST_STOP is broadcast by the notification posted in ZaltatoCast.onStop; getInstance
		// always returns an instance.
		if (intent.getAction().equalsIgnoreCase("tv.zaltato.android.CAST_STOP") && ZaltatoCast.getInstance() != null) {
			ZaltatoCast.getInstance().disconnect(ctx);
		}
	}
}
