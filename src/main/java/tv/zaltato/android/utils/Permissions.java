/*
 * Asks for the GET_ACCOUNTS runtime permission when it is not yet granted; the answer arrives in
 * the activity's permission-result callback.
 */
package tv.zaltato.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;

public class Permissions {
    /**
     * Request code that identifies this request in that callback.
     */
    private static final int REQUEST_ACCOUNTS = 1;
    private static String[] PERMISSIONS_ACCOUNTS = { Manifest.permission.GET_ACCOUNTS };

    public static void verifyPermissions(Activity activity) {
        // Check if we have accounts permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity,PERMISSIONS_ACCOUNTS,REQUEST_ACCOUNTS);
        }
    }
}
