/*
 * Logs application creation under TIMETEST before the framework's onCreate runs.
 */
package tv.zaltato.android;

import android.app.Application;
import android.util.Log;

public class TestApp extends Application {

	@Override public void onCreate() {
		Log.e("TIMETEST", "CREATE APP");
		super.onCreate();
	}

}
