package tv.zaltato.android.utils;

import android.content.res.Configuration;

import tv.zaltato.android.AppSingleton;

/**
 * The user's input method: remote control (D-pad keys) or touch. A device without a touch screen
 * is driven by the remote; on a touch device touch is assumed.
 */
public class MethodSelector {

    private static MethodSelector mInstance;

    private final boolean mRemote;

    private MethodSelector() {
        Configuration config = AppSingleton.getAppContext().getResources().getConfiguration();
        mRemote = config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;
    }

    public static synchronized MethodSelector getInstance() {
        if (mInstance == null) mInstance = new MethodSelector();
        return mInstance;
    }

    public boolean isRemote() {
        return mRemote;
    }
}
