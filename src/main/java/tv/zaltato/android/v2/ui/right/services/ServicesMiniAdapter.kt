/*
 * Keeps a row of mini packet cards in sync with RightData. On construction it registers as an
 * observer and loads the current lists. Each primary packet change then replaces all items with
 * the available list when reverse is true, or the selected list otherwise. Every read and write of
 * the item list locks on that list, and each change notifies the view so cards rebind.
 */
package tv.zaltato.android.v2.ui.right.services

import android.content.Context
import android.view.View

import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightRowAdapter
import tv.zaltato.android.v2.ui.right.RightRowCard

class ServicesMiniAdapter(
    reverse: Boolean
) : RightRowAdapter(reverse), RightData.Observer {

    private var mMiniPackets = arrayListOf<Item>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * One card entry keyed by id; a null packet marks a placeholder added by addEmptyItem that
     * stays empty until fillItem supplies the packet.
     */
    data class Item(
        val id: MeData.MeId,
        var packet: MeData.MiniPacket?
    )

    init {
        RightData.registerObserver(this)
        /**
         * The primary packet is forced non-null, so creating this adapter before RightData has one
         * throws a NullPointerException.
         */
        onChangePrimaryPacket(
            RightData.primaryPacket!!,
            RightData.getMiniPacketAvailable(),
            RightData.getMiniPacketSelected()
        )
    }

    override fun onBindCard(card: RightRowCard?, position: Int) {
        if (card != null) {

            synchronized(mMiniPackets) {
                val count = mMiniPackets.size
                // Positions outside 0 until size are skipped and the card keeps its old content;
                // for example, position 3 with 3 items returns here.
                if (position < 0 || count <= position)
                    return

                when (card) {
                    is ServicesCardMini -> {
                        // Only ServicesCardMini views get a packet, which may be null for a
                        // placeholder.
                        card.setPacket(mMiniPackets[position].packet)
                    }
                }
            }
        }
    }

    override fun getCount(): Int {
        synchronized(mMiniPackets) {
            return mMiniPackets.size
        }
    }

    override fun getCard(context: Context, viewType: Int): View {
        return ServicesCardMini(context)
    }

    override fun onChangePrimaryPacket(
        value: MeData.PrimaryPacket?,
        miniPacketAvailable: ArrayList<MeData.MiniPacket>,
        miniPacketSelected: ArrayList<MeData.MiniPacket>
    ) {
        // The source list is copied before locking, so later changes to the observer's lists do
        // not reach the items being rebuilt.
        val data = if (reverse) miniPacketAvailable.toList() else miniPacketSelected.toList()
        synchronized(mMiniPackets) {
            mMiniPackets.clear()
            data.forEach {
                mMiniPackets.add(Item(it.id, it))
            }
        }

        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        synchronized(mMiniPackets) {
            val count = mMiniPackets.size
            if (position < 0 || count <= position)
                // Out-of-range positions fall back to the base adapter's id instead of indexing
                // the list.
                return super.getItemId(position)

            return mMiniPackets[position].id.toLong()
        }
    }

    /**
     * Inserts a placeholder at the top for a packet whose id is not yet listed and returns 0 as
     * its position; a duplicate id returns -1 and changes nothing.
     */
    override fun addEmptyItem(data: Any): Int {
        synchronized(mMiniPackets) {
            val packet = data as MeData.MiniPacket
            mMiniPackets.forEach {
                if (it.id == packet.id) {
                    return -1
                }
            }

            mMiniPackets.add(0, Item(packet.id, null))
            notifyDataSetChanged()
            return 0
        }
    }

    override fun removeItem(data: Any) {
        synchronized(mMiniPackets) {
            val packet = data as MeData.MiniPacket
            for (i in mMiniPackets.iterator()) {
                if (i.id != packet.id)
                    continue

                // Only the non-reverse adapter writes the removal back to RightData, and the
                // matched item must already hold a packet or this throws.
                if (!reverse)
                    RightData.removeMiniPacket(i.packet!!)
                mMiniPackets.remove(i)
                break
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Fills the first item with the same id and, in non-reverse mode, adds the packet to
     * RightData; an unknown id only triggers a refresh.
     */
    override fun fillItem(data: Any) {
        synchronized(mMiniPackets) {
            val packet = data as MeData.MiniPacket
            for (item in mMiniPackets) {
                if (item.id != packet.id)
                    continue

                item.packet = packet
                if (!reverse)
                    RightData.addMiniPacket(packet)
                break
            }
            notifyDataSetChanged()
        }
    }
}
