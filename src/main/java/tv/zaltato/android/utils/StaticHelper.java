package tv.zaltato.android.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import tv.zaltato.android.R;

/**
 * Small static helpers shared by the views, the cast notification and the device report.
 */
public class StaticHelper {

    public static boolean arrayContains(int[] array, int value) {
        if (array == null) return false;
        for (int item : array) {
            if (item == value) return true;
        }
        return false;
    }

    /**
     * "in N min" / "in H h M min" until value, a time in seconds (callers pass a start time plus
     * one minute, and a programme that starts within the minute reads "in sec", as in
     * ChannelListDrawableEpg). full uses the long "after" word instead of its short form. Units
     * follow the 1 / 2-4 / 5-20 plural rule.
     */
    public static String getAfterString(long value, Context context, boolean full) {
        String after = full
                ? context.getResources().getString(R.string.time_after).toLowerCase()
                : context.getResources().getString(R.string.time_after_short);
        long m = (value - System.currentTimeMillis() / 1000) / 60;
        if (m < 60) {
            if (m == 1) {
                return after + " " + context.getResources().getString(R.string.time_seconds_short);
            }
            return after + " " + m + " " + getPlural(context, (int) m, false);
        }
        int h = (int) (m / 60);
        int mm = (int) (m - h * 60);
        return after + " " + h + " " + getPlural(context, h, true) + " " + mm + " " + getPlural(context, mm, false);
    }

    public static String getPlural(Context context, int value, boolean hours) {
        int x = value / 10;
        int y = value - x * 10;
        int id;
        if (y < 5 && x != 1 && y != 0) {
            if (y == 1) id = hours ? R.string.time_hours_1_short : R.string.time_minutes_1_short;
            else id = hours ? R.string.time_hours_2_4_short : R.string.time_minutes_2_4_short;
        } else {
            id = hours ? R.string.time_hours_5_20_short : R.string.time_minutes_5_20_short;
        }
        return context.getResources().getString(id);
    }

    /**
     * The id of the string resource of that name, 0 when there is none.
     */
    public static int getResourceIdByName(Context context, String name) {
        return name == null ? 0 : context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * The string resource of that name, null when there is none.
     */
    public static String getStringResourceByName(Context context, String name) {
        int id = getResourceIdByName(context, name);
        return id == 0 ? null : context.getString(id);
    }

    /**
     * A media card for a channel: the logo centred on a dark 16:9 card, null without a logo.
     */
    public static Bitmap getLogoCard(Bitmap logo) {
        if (logo == null) return null;
        int h = logo.getHeight() * 2, w = h * 16 / 9;
        Bitmap card = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.DKGRAY);
        canvas.drawBitmap(logo, (w - logo.getWidth()) / 2f, (h - logo.getHeight()) / 2f, null);
        return card;
    }

    /**
     * The bitmap scaled to radius x radius and cut to a circle.
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
        Bitmap sbmp;
        if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
            sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, true);
        } else {
            sbmp = bmp;
        }
        Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, radius, radius);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(radius / 2f, radius / 2f, radius / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);
        return output;
    }

    /**
     * True on a television: the TV UI mode or the Google TV system feature.
     */
    public static boolean isGoogleTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature("com.google.android.tv");
    }

    /**
     * True when the device has the Android TV (leanback) launcher feature.
     */
    public static boolean isLeanback(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
