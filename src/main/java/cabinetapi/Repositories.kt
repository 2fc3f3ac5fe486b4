package cabinetapi

import javax.inject.Inject
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.cabinet.services.Packet

/** The account's services, handing on to the main version's MeData (the TV cabinet's periods). */
class ServicesRepository @Inject constructor() {
    /** The packets of the current period, or the request's failure. */
    val services: Flow<Result<List<Packet>>> = callbackFlow {
        MeData.getPeriods(object : MeData.Callback {
            override fun success() {
                val period = MeData.mPeriodNow
                trySend(Result.success(listOf(Packet(period.daysLen, period.primaryPacket.price))))
            }

            override fun error(message: String?) {
                trySend(Result.failure(Exception(message)))
            }
        })
        awaitClose()
    }
}
