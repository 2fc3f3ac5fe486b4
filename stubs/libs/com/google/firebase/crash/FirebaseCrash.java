/*
 * Stand-in for com.google.firebase.crash.FirebaseCrash (Firebase Crash Reporting, withdrawn), which
 * no registry here serves. Like the Crashlytics stand-in it sends nothing: the report goes to the log.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }
}
