package tv.zaltato.android.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

public class ZaltatoCastService extends Service {

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is skipped, so the service then does nothing.
		if (ZaltatoCast.getInstance() != null && intent != null) {
			String act = intent.getAction();

			switch (act) {
				// CLOSE matches the action set on the intent built in ZaltatoCast.onStop; any other
				// action is only logged.
				case "CLOSE":
					ZaltatoCast.getInstance().disconnect(getApplicationContext());
					break;
				default:
					Log.e(getClass().getName(), "Recieve " + intent.getAction());
					break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
