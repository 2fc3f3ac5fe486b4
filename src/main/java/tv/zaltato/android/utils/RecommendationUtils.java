package tv.zaltato.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Whether the Android TV home screen channels and programs (TvContract, API 26+) can be used on
 * this device.
 */
public class RecommendationUtils {

    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
