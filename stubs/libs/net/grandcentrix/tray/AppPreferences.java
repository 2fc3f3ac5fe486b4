/*
 * Stand-in for net.grandcentrix.tray.AppPreferences of Tray (net.grandcentrix.tray:tray), which no
 * registry here serves. Real: values are kept in the app's SharedPreferences file "tray", shared
 * by every AppPreferences of the app (Tray's cross-process provider is not reproduced).
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    static final String NAME = "tray";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        Context app = context.getApplicationContext();
        preferences = (app != null ? app : context).getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /** Stores the value at once; false when it could not be written. */
    public boolean put(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }
}
