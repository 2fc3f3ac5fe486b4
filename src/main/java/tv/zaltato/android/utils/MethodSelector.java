package tv.zaltato.android.utils;

import android.content.res.Configuration;
import android.database.Observable;

import tv.zaltato.android.AppSingleton;

/**
 * The user's input method: remote control (D-pad keys) or touch, whichever was used last (the
 * activity reports its keys with setKeys() and its touches with setTouch()). Until the first input
 * a device without a touch screen is taken to be driven by the remote, any other by touch.
 * Observers hear each change of method.
 */
public class MethodSelector {

    public static final int TYPE_TOUCH = 1;
    public static final int TYPE_KEYS = 2;

    private static MethodSelector mInstance;

    private int mType;

    private final MethodObservable mObservable = new MethodObservable();

    private MethodSelector() {
        Configuration config = AppSingleton.getAppContext().getResources().getConfiguration();
        mType = config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH ? TYPE_KEYS : TYPE_TOUCH;
    }

    public static synchronized MethodSelector getInstance() {
        if (mInstance == null) mInstance = new MethodSelector();
        return mInstance;
    }

    public boolean isRemote() {
        return mType == TYPE_KEYS;
    }

    public int getType() {
        return mType;
    }

    public void setKeys() {
        setType(TYPE_KEYS);
    }

    public void setTouch() {
        setType(TYPE_TOUCH);
    }

    private void setType(int type) {
        if (mType != type) {
            mType = type;
            mObservable.notifyChange(type);
        }
    }

    public void registerObserver(Observer observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        // Unregistering an unknown observer is a no-op.
        try { mObservable.unregisterObserver(observer); } catch (IllegalStateException e) { }
    }

    public interface Observer {
        void onChangeInputMethod(int method);
    }

    private static class MethodObservable extends Observable<Observer> {
        void notifyChange(int type) {
            for (Observer observer : mObservers) observer.onChangeInputMethod(type);
        }
    }
}
