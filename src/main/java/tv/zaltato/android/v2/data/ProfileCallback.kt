/*
 * Stores the received profile in mProfile, notifies observers with it, then chains into getBalance
 * with the same Callback. The caller's final success or error therefore comes from the balance
 * step; a profile error goes straight to the callback.
 */
package tv.zaltato.android.v2.data

import me.zaltato.android.classes.ZaltatoMeProfile
import me.zaltato.android.classes.ZaltatoMeProfileCallback
import tv.zaltato.android.v2.data.MeData.Callback
import tv.zaltato.android.v2.data.MeData.getBalance
import tv.zaltato.android.v2.data.MeData.mProfile
import tv.zaltato.android.v2.data.MeData.notifyObserver

internal class ProfileCallback(

    private val callback: Callback

) : ZaltatoMeProfileCallback {

    override fun onSuccess(profile: ZaltatoMeProfile) {

        mProfile = profile

        notifyObserver(ProfileChangeNotifier(profile))

        getBalance(callback)
    }

    override fun onError(result: String?) {

        callback.error(result)
    }

}
