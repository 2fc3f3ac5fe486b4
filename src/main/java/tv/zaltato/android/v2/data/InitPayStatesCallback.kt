/*
 * Chains initialisation after an earlier step. In partner mode, success finishes init at once;
 * otherwise pay states are fetched and InitNotifyCallback finishes init. Errors end init
 * immediately.
 */
package tv.zaltato.android.v2.data

import tv.zaltato.android.v2.data.MeData.Callback
import tv.zaltato.android.v2.data.MeData.getPayStates
import tv.zaltato.android.v2.data.MeData.isPartnerMode
import tv.zaltato.android.v2.data.MeData.mInitObservable

internal class InitPayStatesCallback : Callback {

    override fun success() {

        if (isPartnerMode) {

            mInitObservable.notifySuccess()

        } else {

            getPayStates(InitNotifyCallback())
        }

    }

    override fun error(result: String?) {

        mInitObservable.notifyError(result)
    }

}
