package model

import androidx.lifecycle.MutableLiveData

/** The states of the services' packets and of the account's suspension. */
object DurationUnits {
    /** A packet in the account's periods, in the order the services card names them. */
    enum class ServiceStatus { ACTIVE, AVAILABLE, CURRENT, NEXT, CURRENT_NEXT, ARCHIVE }

    /** Whether the account's service is suspended, and since when ([suspendDate], Unix seconds). */
    class ServiceState(val suspended: MutableLiveData<Boolean>, val suspendDate: Int)

    /** The suspension's row card: [onChange] asks to suspend (true) or to resume (false). */
    class RowDataSuspending(val state: ServiceState, val onChange: ((Boolean) -> Unit)?)
}
