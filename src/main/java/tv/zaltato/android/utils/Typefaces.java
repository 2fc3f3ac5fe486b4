package tv.zaltato.android.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

/**
 * The app's Roboto faces, loaded once from the assets folder "fonts/" by init. The face is picked
 * as in the TextViewRoboto/TextInput attributes: condensed selects "RobotoCondensed" instead of
 * "Roboto", and style 0 Regular, 1 Thin, 2 Light, 3 Medium, 4 Bold. A face whose file is missing
 * falls back to the system sans-serif family of the same weight.
 */
public class Typefaces {

    private static final String[] STYLES = {"Regular", "Thin", "Light", "Medium", "Bold"};
    private static final Typeface[][] sFaces = new Typeface[2][STYLES.length];
    private static AssetManager sAssets;

    public static void init(Context context) {
        sAssets = context.getApplicationContext().getAssets();
        for (int c = 0; c < 2; c++) {
            for (int s = 0; s < STYLES.length; s++) {
                sFaces[c][s] = load(c == 1, s);
            }
        }
    }

    private static String getFileName(boolean condensed, int style) {
        return "fonts/" + (condensed ? "RobotoCondensed" : "Roboto") + "-" + STYLES[index(style)] + ".ttf";
    }

    public static Typeface getTypefase(boolean condensed) {
        return getTypefase(condensed, 0);
    }

    public static Typeface getTypefase(boolean condensed, int style) {
        int c = condensed ? 1 : 0;
        int s = index(style);
        if (sFaces[c][s] == null) sFaces[c][s] = load(condensed, s);
        return sFaces[c][s];
    }

    private static int index(int style) {
        return style >= 0 && style < STYLES.length ? style : 0;
    }

    private static Typeface load(boolean condensed, int style) {
        if (sAssets != null) {
            try {
                return Typeface.createFromAsset(sAssets, getFileName(condensed, style));
            } catch (RuntimeException e) {
                Log.e("Typefaces", "No font " + getFileName(condensed, style));
            }
        }
        String family;
        switch (style) {
            case 1:
                family = "sans-serif-thin";
                break;
            case 2:
                family = "sans-serif-light";
                break;
            case 3:
                family = "sans-serif-medium";
                break;
            default:
                family = "sans-serif";
                break;
        }
        if (condensed && style != 1) family = family.replace("sans-serif", "sans-serif-condensed");
        return Typeface.create(family, style == 4 ? Typeface.BOLD : Typeface.NORMAL);
    }
}
