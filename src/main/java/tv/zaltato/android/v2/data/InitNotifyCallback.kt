/*
 * Forwards a Callback's success or error to mInitObservable, so the pay-states step can end
 * initialisation with its own outcome.
 */
package tv.zaltato.android.v2.data

import tv.zaltato.android.v2.data.MeData.Callback
import tv.zaltato.android.v2.data.MeData.mInitObservable

internal class InitNotifyCallback : Callback {

    override fun success() {

        mInitObservable.notifySuccess()
    }

    override fun error(result: String?) {

        mInitObservable.notifyError(result)
    }
}
