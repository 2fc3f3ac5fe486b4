package tv.zaltato.android.ui.right.services

import android.content.Context
import android.widget.TextView
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import card.CardItem
import forms.BaseFormLayout
import forms.PosterAdapter
import servicespage.MeasureUnit
import kotlinx.coroutines.launch
import model.DurationUnits
import model.DurationUnits.ServiceState
import model.DurationUnits.ServiceStatus
import poster.Poster
import tv.zaltato.android.R
import tv.zaltato.android.v2.data.MeData

/**
 * The services form: the account's packet ([ServicesPoster]) with the other packets beside it, and
 * a row of cards for the mini packets, the extra screens, pause and archive and the suspension.
 * The button orders the chosen packet, period and extras (the model hands on to the main version's
 * [MeData] and cabinet request).
 */
@Keep
class ServicesLayout(context: Context) : BaseFormLayout<ServicesModel>(context) {

    override val dataResource = R.layout.ui_right_services
    override val viewModelClass = ServicesModel::class.java
    override var poster: Poster = ServicesPoster(context)

    /** A packet on a card: its state, the period chosen on the form ([duration], in days). */
    class PosterData(
        val packet: Packet,
        val actualDate: MutableLiveData<Int>,
        val suspend: ServiceState,
        val durations: List<Int>,
        val duration: MutableLiveData<Int>,
        val durationUnit: MeasureUnit
    )

    class Packet(
        val id: MeData.MeId,
        val state: MutableLiveData<ServiceStatus>,
        val currentDays: Int,
        val nextDays: Int,
        val prices: List<Price>,
        val features: Features,
        val partner: Partner?,
        val background: Int,
        val color: Int?
    ) {
        val hasDiscount: Boolean get() = prices.any { it.discount != null }
    }

    /** The price of [days] (in kopecks), and its discount if the packet has one. */
    class Price(val days: Int, val price: Int, val discount: ServicesPoster.Discount? = null)

    class Features(val bundle: Bundle, val catchUp: Int, val timeShift: Int, val screens: Int)

    class Bundle(val id: String, val name: String, val channels: Int, val hdChannels: Int)

    class Partner(val id: String, val color: Int)

    /** A mini packet's card; its price is that of the chosen period. */
    class RowDataMini(val packet: MeData.MiniPacket, val days: Int) {
        val price: Int get() = packet.price.get(days, packet.price.valueAt(0))
    }

    /** The extra screens' card: [current] of at most [max], each at [price] for the period. */
    class RowDataStreams(var current: Int, val max: Int, val price: Int, val onChange: ((Int) -> Unit)?)

    /** The pause (time shift) and archive (catch-up) card; [onChange] gets both switches. */
    class RowDataPauseArchive(
        val pauseState: Boolean,
        var archiveState: Boolean,
        val price: Int,
        val onChange: ((Boolean, Boolean) -> Unit)?
    )

    init {
        initialize()
    }

    override fun getData(postFunction: () -> Unit) {
        viewModel.ready.observe(this) { ready ->
            if (!ready) return@observe
            val adapter = postersList.adapter as PosterAdapter
            val current = viewModel.posters.firstOrNull {
                it.packet.state.value != ServiceStatus.AVAILABLE
            } ?: viewModel.posters.firstOrNull() ?: return@observe
            adapter.starter = PosterAdapter.PosterItem(ServicesPoster::class.java, current)
            poster.setData(current)
            adapter.add(viewModel.posters.filter { it !== current }
                .map { PosterAdapter.PosterItem(ServicesPoster::class.java, it) }.toTypedArray())
            onChangeSelectedData(current, false)
            postFunction()
        }
    }

    override fun onChangeSelectedData(data: Any, isUserAction: Boolean) {
        val posterData = data as? PosterData ?: return
        viewModel.select(posterData)
        findViewById<TextView>(R.id.formDescriptionTitle).text = posterData.packet.features.bundle.name
        findViewById<TextView>(R.id.formDescriptionText).text =
            MeData.mPrimaryPackets.find { it.id == posterData.packet.id }?.channelKit?.getDescription()
        formButton.setText(R.string.right_services_button_change_3)
        rowDriver.setRows(rows(posterData), ServiceRowCardLayout::class.java)
    }

    private fun rows(data: PosterData): Array<CardItem?> {
        val days = data.duration.value ?: 0
        val rows = ArrayList<CardItem?>()
        viewModel.miniPackets().forEach { (mini, selected) ->
            rows.add(CardItem(rows.size + 1L, selected, RowDataMini(mini, days)))
        }
        viewModel.streams(days)?.let { rows.add(CardItem(rows.size + 1L, it.current > 0, it)) }
        viewModel.pauseArchive(days)?.let { rows.add(CardItem(rows.size + 1L, it.pauseState, it)) }
        val suspend = DurationUnits.RowDataSuspending(data.suspend) { viewModel.suspend(it) }
        rows.add(CardItem(rows.size + 1L, data.suspend.suspended.value == true, suspend))
        return rows.toTypedArray()
    }

    override fun onButtonClick() {
        scope.launch { viewModel.order() }
    }
}
