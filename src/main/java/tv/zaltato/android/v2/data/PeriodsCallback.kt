/*
 * Fills the shared period state from two replies. results[0] goes through makePeriod into
 * mPeriodNow, and its suspendPeriod, if any, becomes mPeriodSuspend. results[1] becomes
 * mPeriodNext. A null or empty reply reports the missing service/method, and parse exceptions are
 * reported with their class name.
 */
package tv.zaltato.android.v2.data

import me.zaltato.android.classes.ZaltatoMeCallback2
import me.zaltato.android.classes.ZaltatoMeCallbackSimple
import me.zaltato.android.classes.ZaltatoMeMethod
import tv.zaltato.android.v2.data.MeData.Callback
import tv.zaltato.android.v2.data.MeData.mPartner
import tv.zaltato.android.v2.data.MeData.mPeriodNext
import tv.zaltato.android.v2.data.MeData.mPeriodNow
import tv.zaltato.android.v2.data.MeData.mPeriodSuspend
import tv.zaltato.android.v2.data.MeData.makePeriod

internal class PeriodsCallback(

    private val callback: Callback,

    private val methods: Array<ZaltatoMeMethod>

) : ZaltatoMeCallbackSimple() {

    override fun onSuccess(results: Array<String?>) {

        results.forEachIndexed { index, i ->

            if (i == null || i.isEmpty()) {

                callback.error("not received ${methods[index].service}/${methods[index].method}")

                // Returns from onSuccess, not just the lambda, so no shared state is touched.
                return
            }
        }

        try {
            // Cleared before parsing, so it stays null even if a later makePeriod call throws.
            mPartner = null

            makePeriod(results[0]!!).let {

                if (it.suspendPeriod != null) {

                    mPeriodNow = it

                    mPeriodSuspend = it.suspendPeriod

                } else {

                    mPeriodNow = it
                    // Clears any suspension left from an earlier call.
                    mPeriodSuspend = null
                }
            }

            // If this parse throws, mPeriodNow and mPeriodSuspend already hold the new current
            // period.
            mPeriodNext = makePeriod(results[1]!!)

            callback.success()

        } catch (e: Exception) {
            e.printStackTrace()

            callback.error("${e.javaClass.simpleName} - ${e.message}}")
        }

    }

    override fun onError(result: ZaltatoMeCallback2.ZaltatoMeCallbackError?) {

        callback.error("2 $result")
    }

    override fun onError(result: String?) {

        callback.error("1 $result")
    }

}
