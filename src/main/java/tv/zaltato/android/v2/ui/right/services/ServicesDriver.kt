/*
 * Builds the services section of the right panel. Outside partner mode it creates two row drivers
 * and a posters adapter. It registers itself as a RightData observer and gives the form a poster
 * bound to the current primary packet. createRow hands out the prebuilt rows by index.
 * onPreSelectState switches the primary packet when a "services" selection matches a packet code.
 */
package tv.zaltato.android.v2.ui.right.services

import android.content.Context
import android.view.ViewGroup
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightDriver
import tv.zaltato.android.v2.ui.right.RightOpenedContent
import tv.zaltato.android.v2.ui.right.RightRowDriver

class ServicesDriver(contex: Context) : RightDriver(contex), RightData.Observer {
    /**
     * These are null in partner mode; the !! in createRow relies on the mode being the same as
     * when this driver was constructed.
     */
    private val mFirstRow = if (!MeData.isPartnerMode) ServicesRowDriverMini() else null
    private val mSecondRow = if (!MeData.isPartnerMode) ServicesRowDriverSecond() else null

    init {
        RightData.registerObserver(this)
        form = ServicesForm(contex)
        if (!MeData.isPartnerMode)
            postersAdapter = ServicesPostersAdapter()
        form?.setPoster(
            ServicesPoster(contex).apply {
                setData(RightData.primaryPacket)
            }
        )
    }

    /**
     * Removes the observer registration when the object is finalized.
     */
    public override fun finalize() {
        RightData.unregisterObserver(this)
    }

    override fun getOpenedContent(): RightOpenedContent? {
        return ServicesOpenedContent(context)
    }

    /**
     * Index 0 returns the mini row and index 1 the second row. Any other index, or partner mode,
     * returns null.
     */
    override fun createRow(index: Int, parent: ViewGroup, dividerX: Int): RightRowDriver? {
        if (!MeData.isPartnerMode) {
            when (index) {
                0 -> {
                    mFirstRow!!.create(parent, dividerX)
                    return mFirstRow
                }

                1 -> {
                    mSecondRow!!.create(parent, dividerX)
                    return mSecondRow
                }
            }
        }
        return null
    }

    override fun onPreSelectState(menu: Any, value: Any) {
        if (MeData.isPartnerMode) return
        // The first packet whose channelKit.code equals value becomes primary. The poster and
        // posters adapter are refreshed, and the method returns without calling super. If nothing
        // matches, the call falls through to super.
        if (menu == "services")
            MeData.mPrimaryPackets.forEach { packet ->
                if (packet.channelKit.code == value) {
                    RightData.primaryPacket = packet
                    (form?.mPoster as ServicesPoster?)?.setData(packet)
                    (postersAdapter as ServicesPostersAdapter).update()
                    return
                }
            }
        super.onPreSelectState(menu, value)
    }

    override fun getAnalyticsName(): String {
        return "services"
    }
}
