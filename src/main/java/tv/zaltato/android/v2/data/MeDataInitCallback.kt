/*
 * Once MeData reports success, this requests the three subscription catalog lists for the account
 * in a single cabinetTvMethods call. It hands the same methods array to CabinetTvMethodsCallback
 * so that responses can be matched back by index. Errors go to the init observable.
 */
package tv.zaltato.android.v2.data

import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeMethod
import tv.zaltato.android.AppSingleton

class MeDataInitCallback(private val accountName: String?) : MeData.Callback {

    override fun success() {
        val methods = arrayOf(
                ZaltatoMeMethod("Account/SubscriptionCatalog", "getPrimaryPackets", null),
                ZaltatoMeMethod("Account/SubscriptionCatalog", "getMiniPackets", null),
                ZaltatoMeMethod("Account/SubscriptionCatalog", "getAdditionalServices", null))
        ZaltatoMeSdk.getInstance(AppSingleton.getAppContext())
                .cabinetTvMethods(accountName, methods, CabinetTvMethodsCallback(methods))
    }

    override fun error(error: String?) {
        MeData.mInitObservable.notifyError(error)
    }
}
