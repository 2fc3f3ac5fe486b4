/*
 * Handles the batched reply to the three catalog requests. It checks that every response is
 * present, passes each one by position to a MeData builder, and then moves initialization on to
 * fetching periods. A missing response, a parse exception or an SDK error is reported through
 * MeData.mInitObservable and stops the chain.
 */
package tv.zaltato.android.v2.data

import me.zaltato.android.classes.ZaltatoMeCallback2
import me.zaltato.android.classes.ZaltatoMeCallbackSimple
import me.zaltato.android.classes.ZaltatoMeMethod

class CabinetTvMethodsCallback constructor(val methods: Array<ZaltatoMeMethod>)  : ZaltatoMeCallbackSimple() {

    override fun onSuccess(vararg responses: String?) {
        // Index i matches methods[i], so the error names the exact service/method whose response
        // was null or empty.
        for (i in responses.indices) if (responses[i] == null || responses[i]!!.isEmpty()) {
            MeData.mInitObservable.notifyError("not received " + methods[i].service + "/" + methods[i].method)
            return
        }
        try {
            // Responses are read by position, so their order must match the methods array built by
            // the caller: packets, mini packets, then additional services.
            MeData.makePackets(responses[0]!!)
            MeData.makeMiniPackets(responses[1]!!)
            MeData.makeAdditionalServices(responses[2]!!)
        } catch (e: Exception) {
            MeData.mInitObservable.notifyError(e.javaClass.simpleName + " - " + e.message + "}")
            return
        }
        MeData.getPeriods(InitPayStatesCallback())
    }

    override fun onError(errorCode: ZaltatoMeCallback2.ZaltatoMeCallbackError?) {
        MeData.mInitObservable.notifyError("2 $errorCode")
    }

    override fun onError(message: String?) {
        MeData.mInitObservable.notifyError("1 $message")
    }


}
