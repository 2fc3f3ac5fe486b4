package tv.zaltato.android.utils;

import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

import tv.zaltato.android.AppSingleton;

/**
 * The user's input method: remote control (D-pad keys) or touch. A device without a touch screen
 * is driven by the remote; on a touch device touch is assumed. The older Java UI also follows the
 * method last used ({@link #getType()}: 1 keys, 2 touch) and is told when it changes.
 */
public class MethodSelector {

    public interface Observer {
        void onChangeInputMethod(int type);
    }

    private static MethodSelector mInstance;

    private final boolean mRemote;

    private int mType;

    private final List<Observer> mObservers = new ArrayList<>();

    private MethodSelector() {
        Configuration config = AppSingleton.getAppContext().getResources().getConfiguration();
        mRemote = config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;
        mType = mRemote ? 1 : 2;
    }

    public static synchronized MethodSelector getInstance() {
        if (mInstance == null) mInstance = new MethodSelector();
        return mInstance;
    }

    public boolean isRemote() {
        return mRemote;
    }

    public int getType() {
        return mType;
    }

    public void setKeys() {
        setType(1);
    }

    public void setTouch() {
        setType(2);
    }

    private void setType(int type) {
        if (mType == type) return;
        mType = type;
        for (Observer observer : new ArrayList<>(mObservers)) observer.onChangeInputMethod(type);
    }

    public void registerObserver(Observer observer) {
        if (!mObservers.contains(observer)) mObservers.add(observer);
    }

    public void unregisterObserver(Observer observer) {
        mObservers.remove(observer);
    }
}
