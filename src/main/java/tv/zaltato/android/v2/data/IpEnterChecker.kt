/*
 * A singleton observable of IpEnterObserver listeners. Its init block logs once, when the object
 * is first accessed.
 */
package tv.zaltato.android.v2.data

import android.util.Log

import tv.zaltato.android.v2.utils.MyObservable

object IpEnterChecker : MyObservable<IpEnterChecker.IpEnterObserver>() {

    init {
        Log.e(javaClass.simpleName, "INIT")
    }

    interface IpEnterObserver
}
