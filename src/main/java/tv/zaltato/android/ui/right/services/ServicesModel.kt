/*
 * Loads the services form's packets and keeps the buyer's choices. getData first waits for the
 * period lookup, then turns each primary packet into a PosterData that marks whether the packet
 * runs now, next, both or neither. select and the row-card callbacks write the choice into
 * RightData; pause and archive stay in this model. order sends RightData's bundle with those two
 * flags through the cabinet call, then reloads the periods so each packet's state LiveData is
 * refreshed.
 */
package tv.zaltato.android.ui.right.services

import androidx.lifecycle.MutableLiveData
import base.BaseModel
import servicespage.MeasureUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallback2
import me.zaltato.android.classes.ZaltatoMeCallbackSimple
import model.DurationUnits.ServiceState
import model.DurationUnits.ServiceStatus
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Auth
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.ui.right.services.ServicesLayout.PosterData

/**
 * The services form's data: the account's periods and packets from the main version's [MeData];
 * the choice (packet, period, mini packets, extra screens) is kept in the main version's
 * [RightData], which makes the order.
 */
class ServicesModel : BaseModel() {
    /**
     * Replaced only by getData, and only after the periods load succeeds.
     */
    var posters = listOf<PosterData>()
        private set
    /**
     * Holds the mini packets in the order miniPackets last returned them, so a row card's 1-based
     * id maps back to its packet.
     */
    private var minis = listOf<MeData.MiniPacket>()
    private var selected: PosterData? = null
    /**
     * Pause and archive choices live only here, not in RightData; order adds them to the bundle.
     */
    private var pause = false
    private var archive = false

    /**
     * Returns false when the periods call fails or when there is no primary packet.
     */
    override suspend fun getData(): Boolean {
        if (!periods()) return false
        posters = MeData.mPrimaryPackets.map { posterData(it) }
        return posters.isNotEmpty()
    }

    /**
     * Bridges MeData's callback to a suspension. Success resumes with true; an error posts its
     * message to error and resumes with false.
     */
    private suspend fun periods() = suspendCancellableCoroutine<Boolean> { continuation ->
        MeData.getPeriods(object : MeData.Callback {
            override fun success() = continuation.resume(true)

            override fun error(message: String?) {
                error.postValue(message)
                continuation.resume(false)
            }
        })
    }

    /**
     * Partner mode takes precedence: a packet in the current period is ACTIVE there, even if it
     * also runs next. Outside partner mode, a packet that is both current and next gives
     * CURRENT_NEXT.
     */
    private fun status(packet: MeData.PrimaryPacket): ServiceStatus {
        val now = MeData.mPeriodNow.primaryPacket.id == packet.id
        val next = MeData.mPeriodNext.primaryPacket.id == packet.id
        return when {
            now && MeData.isPartnerMode() -> ServiceStatus.ACTIVE
            now && next -> ServiceStatus.CURRENT_NEXT
            now -> ServiceStatus.CURRENT
            next -> ServiceStatus.NEXT
            else -> ServiceStatus.AVAILABLE
        }
    }

    private fun posterData(packet: MeData.PrimaryPacket): PosterData {
        val now = MeData.mPeriodNow
        val next = MeData.mPeriodNext
        val kit = packet.channelKit
        // The period lengths in days are the price table's keys, sorted ascending; for example,
        // keys 30, 7, 90 become 7, 30, 90.
        val durations = (0 until packet.price.size()).map { packet.price.keyAt(it) }.sorted()
        val state = status(packet)
        // ACTIVE counts as current, so a partner-mode packet also gets the current period's days
        // and extra screens.
        val current = state == ServiceStatus.CURRENT || state == ServiceStatus.CURRENT_NEXT || state == ServiceStatus.ACTIVE
        val nextDays = if (state == ServiceStatus.NEXT || state == ServiceStatus.CURRENT_NEXT) next.daysLen else 0
        // Negative day counts become 0. The chosen duration starts at the current period's length
        // when that is a price key, else the shortest key, else 0. The unit is WEEK only when
        // every key is a multiple of 7 (7, 14, 28); keys 7 and 30 give DAY. Marketing levels
        // outside 1..3 become 0, and a kit colour of 0 becomes null.
        return PosterData(
            ServicesLayout.Packet(
                packet.id,
                MutableLiveData(state),
                if (current) now.daysLen.coerceAtLeast(0) else 0,
                nextDays.coerceAtLeast(0),
                durations.map { ServicesLayout.Price(it, packet.price[it]) },
                ServicesLayout.Features(
                    ServicesLayout.Bundle(packet.id.toString(), kit.getName(), kit.sdCount, kit.hdCount),
                    packet.additionalServices.catchUpDays,
                    packet.additionalServices.timeShiftMinutes,
                    packet.additionalServices.streams + if (current) now.additional.streams else 0
                ),
                MeData.getPartnerInfo()?.let { ServicesLayout.Partner(it.code, it.color) },
                if (packet.marketing.level in 1..3) packet.marketing.level else 0,
                kit.color.takeIf { it != 0 }
            ),
            MutableLiveData(now.actual.to.toInt()),
            ServiceState(MutableLiveData(MeData.mPeriodSuspend != null), (MeData.mPeriodSuspend?.actual?.from ?: 0L).toInt()),
            durations,
            MutableLiveData(if (now.daysLen in durations) now.daysLen else durations.firstOrNull() ?: 0),
            if (durations.isNotEmpty() && durations.all { it % 7 == 0 }) MeasureUnit.WEEK else MeasureUnit.DAY
        )
    }

    /** The packet on the form's card; the order is made for it and its period. */
    fun select(data: PosterData) {
        selected = data
        // The packet is matched by id against MeData's list, so a packet missing there sets
        // RightData's packet to null.
        RightData.primaryPacket = MeData.mPrimaryPackets.find { it.id == data.packet.id }
        RightData.periodDays = data.duration.value ?: 0
    }

    /** The mini packets the selected packet can take, each with whether it is chosen. */
    fun miniPackets(): List<Pair<MeData.MiniPacket, Boolean>> {
        // Chosen minis come first, then the available ones, which is the order the row cards take
        // their ids 1..n from.
        val list = RightData.getMiniPacketSelected().map { it to true } +
            RightData.getMiniPacketAvailable().map { it to false }
        // Kept so onSelectRowCard can map a card id back to its packet.
        minis = list.map { it.first }
        return list
    }

    /** The extra screens' card, if the account can buy them. */
    fun streams(days: Int): ServicesLayout.RowDataStreams? {
        // Any exception while reading the streams becomes null, and then no card is built.
        val streams = runCatching { MeData.mAdditionalServices.streams }.getOrNull() ?: return null
        // The card starts at RightData's extra-screen count. A period with no price entry costs 0.
        return ServicesLayout.RowDataStreams(RightData.additionalStreams, streams.max, streams.price.get(days, 0)) {
            RightData.additionalStreams = it
        }
    }

    /** The pause and archive card, if the account can buy them. */
    fun pauseArchive(days: Int): ServicesLayout.RowDataPauseArchive? {
        val services = runCatching { MeData.mAdditionalServices }.getOrNull() ?: return null
        // The price is the time-shift price plus the catch-up price for the period, each 0 when
        // the period has no entry.
        return ServicesLayout.RowDataPauseArchive(pause, archive,
            services.timeShift.price.get(days, 0) + services.catchUp.price.get(days, 0)) { pause, archive ->
            this.pause = pause
            this.archive = archive
        }
    }

    override fun onSelectRowCard(id: Long, value: Boolean) {
        // Ids are 1-based, so id 1 maps to minis[0]. The screens, pause and suspension rows have
        // ids past the mini rows, fall outside minis and are ignored.
        val mini = minis.getOrNull((id - 1).toInt()) ?: return
        if (value) RightData.addMiniPacket(mini) else RightData.removeMiniPacket(mini)
    }

    /** Suspends the service ([on]) or resumes it. */
    fun suspend(on: Boolean) {
        // The selected card's suspended state is posted only on success; a failure has already
        // posted its message to error.
        call("Service/SuspenseManager", if (on) "suspend" else "abortCurrentSuspense", null) {
            if (it) selected?.suspend?.suspended?.postValue(on)
        }
    }

    /** Orders the chosen packet, period and extras; the cards then show the new periods. */
    suspend fun order() {
        val bundle = RightData.getBundle()
        // If the bundle reports no status, its result text is posted as the error and nothing is
        // sent.
        if (!bundle.getBoolean("status")) {
            error.postValue(bundle.getString("result"))
            return
        }
        val result = bundle.getJSONObject("result")
        // The pause and archive flags are written into the bundle's additional object before it is
        // sent.
        result.getJSONObject("additional").put("extended_time_shift", pause).put("extended_catch_up", archive)
        val ok = suspendCancellableCoroutine<Boolean> { continuation ->
            call("Account/AccountModeManager", "assignSubscriptionBundle", arrayOf(result, false)) {
                continuation.resume(it)
            }
        }
        // Packet states are recomputed only after a successful order and a fresh periods load.
        // They are posted, so observers update on the main thread.
        if (ok && periods()) {
            posters.forEach { poster ->
                MeData.mPrimaryPackets.find { it.id == poster.packet.id }?.let { poster.packet.state.postValue(status(it)) }
            }
        }
    }

    /**
     * Runs a cabinet method for the signed-in account and reduces every outcome to a boolean:
     * success gives true, error or cancel gives false. Only an error posts a message.
     */
    private fun call(service: String, method: String, params: Array<Any>?, done: (Boolean) -> Unit) {
        ZaltatoMeSdk.getInstance(AppSingleton.getAppContext())
            .cabinetTvMethod(Auth.getAccountName(), service, method, params, object : ZaltatoMeCallbackSimple() {
                override fun onSuccess(message: String?) = done(true)

                override fun onError(e: ZaltatoMeCallback2.ZaltatoMeCallbackError?) {
                    error.postValue(e?.error)
                    done(false)
                }

                override fun onCancel(info: String?) = done(false)
            })
    }
}
