/*
 * A deferred notification: when notifyObserver invokes it, it passes the captured profile to each
 * observer's onMeProfileChanged.
 */
package tv.zaltato.android.v2.data

import me.zaltato.android.classes.ZaltatoMeProfile
import tv.zaltato.android.v2.data.MeData.getObservers

internal class ProfileChangeNotifier(

    private val profile: ZaltatoMeProfile

) : () -> Unit {

    override fun invoke() {

        getObservers()!!.forEach {

            it.onMeProfileChanged(profile)
        }
    }

}
