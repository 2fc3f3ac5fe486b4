/*
 * Tracks which UI area, identified by a view id, is currently active, and tells registered
 * observers each time that id changes. A lazily created static instance starts with R.id.ui
 * selected. setActive keeps the previous id so that setActiveBack can return to it. onStop drops
 * all observers and clears the static instance, so the next getInstance call builds a fresh one.
 * Two static helpers render a stack trace into a string.
 */
package tv.zaltato.android.utils;

import android.database.Observable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import tv.zaltato.android.R;

public class UiSelector {

    public static void init() {
        mInstance = new UiSelector(R.id.ui);
    }

    public interface Observer {
        public void onChangeActive(int oldActive,int newActive);
    }

    static UiSelector mInstance;


    private int selected;
    private int prevSelected;
    private SelectorObservable mObservable;

    public UiSelector(int id) {
        selected = id;
        mObservable = new SelectorObservable();
    }

    static public UiSelector getInstance() {
        // Builds the instance on first use, and again after onStop has cleared it.
        if (mInstance == null)init();
        return mInstance;
    }

    public void setActive(int id) {
        // Setting the current id again does nothing, so prevSelected keeps its value and observers
        // get no call.
        if (id != selected) {
            prevSelected = selected;
            selected = id;
            mObservable.notifySetActive(prevSelected, selected);
        }
    }

    public int getActive() {
        return selected;
    }

    public void registerObserver(Observer observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        // android.database.Observable throws IllegalStateException for an observer that was never
        // registered; swallowing it makes a repeated unregister harmless.
        try {
            mObservable.unregisterObserver(observer);
        } catch (IllegalStateException e) {
        }

    }

    public void onStop() {
        mObservable.unregisterAll();
        mInstance = null;
    }

    public void setActiveBack() {
        // prevSelected is 0 until the first change. After a change, calling this twice swaps
        // between the last two ids.
        setActive(prevSelected);
    }

    public boolean isRightPanel() {
        return isRightPanel(selected);
    }

    public static String getStackTrace() {

        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result,true);
        // A new Throwable captures the caller's current stack without anything being thrown.
        new Throwable().printStackTrace(printWriter);
        printWriter.flush();
        result.flush();
        return result.toString();

    }

    public static String getStackTrace(Throwable throwable) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result,true);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        result.flush();

        return result.toString();
    }


    public boolean isRightPanel(int id) {
        return (id == R.id.rightRoot ||
                        id == R.id.right);
    }



    private class SelectorObservable extends Observable<Observer> {
        public void notifySetActive(int oldActive, int newActive) {
            // mObservers is the list inherited from Observable; each observer is called in
            // registration order.
            for (int i=0; i<mObservers.size(); i++){
               mObservers.get(i).onChangeActive(oldActive,newActive);
           }
        }
    }
}
