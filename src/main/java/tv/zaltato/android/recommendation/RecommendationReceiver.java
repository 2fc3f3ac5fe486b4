/*
 * On any broadcast, registers a repeating alarm that starts UpdateRecommendationsService about
 * every half hour.
 */
package tv.zaltato.android.recommendation;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import tv.zaltato.android.utils.StaticHelper;

public class RecommendationReceiver extends BroadcastReceiver {
	private static final long INITIAL_DELAY = 5000;

	@SuppressLint("UnsafeProtectedBroadcastReceiver")
	@Override
	public void onReceive(Context context, Intent intent) {
		scheduleRecommendationUpdate(context);
	}

	private void scheduleRecommendationUpdate(Context context) {
		// Returns only when the device is both non-leanback and below API 26. For example, a phone
		// on API 25 skips scheduling, while a phone on API 26 or any leanback device schedules.
		if(!StaticHelper.isLeanback(context) && Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The trigger time of 5000 is in elapsed realtime since boot, so on a device that has been
		// up longer than five seconds the first alarm is due at once.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				INITIAL_DELAY, AlarmManager.INTERVAL_HALF_HOUR, getAlarmIntent(context));
	}

	private PendingIntent getAlarmIntent(Context context) {
		Intent intent = new Intent(context, UpdateRecommendationsService.class);
		// Request code 0 and no flags give the same PendingIntent on every call, so a repeat
		// broadcast replaces the alarm rather than adding another.
		return PendingIntent.getService(context, 0, intent, 0);
	}
}
