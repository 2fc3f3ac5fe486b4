package tv.zaltato.android.v2.data

import tv.zaltato.android.v2.data.MeData.billAccount
import tv.zaltato.android.v2.data.MeData.mObservers

internal object BillAccountChangeNotifier : () -> Unit {

    override fun invoke() {

        // billAccount is read when invoked, so observers get the shared object's current state.
        mObservers.forEach {

            it.onBillAccountChange(billAccount)
        }
    }

}
