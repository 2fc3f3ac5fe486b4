/*
 * Wraps the platform observer registry so the observer list is locked during register, unregister
 * and notify calls. Notifications started off the main thread are posted to the main looper and
 * run there, so callbacks always execute on the main thread.
 */
package tv.zaltato.android.v2.utils

import android.database.Observable
import android.os.Handler
import android.os.Looper

open class MyObservable<T> : Observable<T>() {

    val handler = Handler(
        Looper.getMainLooper()
    )

    fun getObservers(): ArrayList<T>? {
        return mObservers
    }

    /**
     * Returns the same list as getObservers; the JvmName keeps the two getters from clashing on
     * the JVM.
     */
    val observers: ArrayList<T>?
        @JvmName("observersList") get() = mObservers

    override fun registerObserver(observer: T?) {
        synchronized(mObservers) {
            try {
                // The platform call throws on a null or already registered observer, and that
                // throw is dropped here.
                super.registerObserver(observer)
            } catch (e: Exception) {
            }
        }
    }

    override fun unregisterObserver(observer: T) {
        synchronized(mObservers) {
            try {
                super.unregisterObserver(observer)
            } catch (e: Exception) {
            }
        }
    }

    override fun unregisterAll() {
        synchronized(mObservers) {
            super.unregisterAll()
        }
    }

    // Calls the event for every observer, on the main thread.
    fun notifyObservers(event: (T) -> Unit) {
        notifyObserver {
            // Iterates a copy, so an observer can unregister itself during its callback without
            // disturbing the loop.
            for (observer in ArrayList(mObservers)) event(observer)
        }
    }

    // Runs the action on the main thread while holding the observer list lock.
    fun notifyObserver(action: () -> Unit) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            handler.post {
                notifyObserver(action)
            }
            return
        }
        synchronized(mObservers) {
            action()
        }
    }

}
