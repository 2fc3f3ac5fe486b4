/*
 * Keeps one lazily created PlayerClass built from the application context. init replaces any
 * existing instance without stopping it, while stop stops it and clears the field so the next
 * getInstance builds a fresh one.
 */
package tv.zaltato.android.player;

import android.annotation.SuppressLint;
import android.content.Context;

import tv.zaltato.android.AppSingleton;

public class Player {
	@SuppressLint("StaticFieldLeak")
	private static PlayerClass mInstance = null;

	public static PlayerClass getInstance() {
		if (mInstance == null) {
			init(AppSingleton.getAppContext());
		}
		return mInstance;
	}

	public static void init(Context context) {
		mInstance = new PlayerClass(null, context);
	}

	public static void stop() {
		if (mInstance != null) {
			mInstance.stop();
			mInstance = null;
		}
	}
}
