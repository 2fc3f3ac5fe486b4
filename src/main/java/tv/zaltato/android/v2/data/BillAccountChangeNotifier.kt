/*
 * Passed to notifyObserver as a function; when invoked, it hands the shared billAccount to each
 * observer's onBillAccountChange.
 */
package tv.zaltato.android.v2.data

import tv.zaltato.android.v2.data.MeData.billAccount
import tv.zaltato.android.v2.data.MeData.getObservers

internal object BillAccountChangeNotifier : () -> Unit {

    override fun invoke() {

        getObservers()!!.forEach {

            it.onBillAccountChange(billAccount)
        }
    }

}
