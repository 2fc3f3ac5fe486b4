/*
 * Keeps an ordered list of card types for one side of the services row and maps each type to a
 * card view: 0 is the suspend card and 1 is the screens card. The constructor registers with
 * RightData and applies the current primary packet at once. It then adds the suspend card based on
 * MeData's suspend period and the reverse flag. Later packet changes add or remove the single
 * screens card, and each change is reported to the RecyclerView.
 */
package tv.zaltato.android.v2.ui.right.services

import android.content.Context
import android.view.View

import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.RightAnimator
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightRowAdapter
import tv.zaltato.android.v2.ui.right.RightRowCard

class ServicesSecondAdapter(reverse: Boolean) :
    RightRowAdapter(reverse), RightData.Observer {
    /**
     * Card types in display order; each value also serves as the item's view type and its id.
     */
    private val mCards = ArrayList<Int>()

    init {
        RightData.registerObserver(this)
        val data = RightData.primaryPacket
        // This runs before the suspend card is considered, so a screens card added here sits at
        // index 0 and the suspend card follows it.
        onChangePrimaryPacket(
            data, RightData.getMiniPacketAvailable(), RightData.getMiniPacketSelected()
        )
        val type = 0
        // The reversed side shows the suspend card only when there is no suspend period, and the
        // other side only when there is one, so at most one side gets it.
        if (reverse) {
            if (MeData.mPeriodSuspend == null) {
                mCards.add(type)
            }
        } else {
            if (MeData.mPeriodSuspend != null) {
                mCards.add(type)
            }
        }
    }

    override fun onChangePrimaryPacket(
        value: MeData.PrimaryPacket?,
        miniPacketAvailable: java.util.ArrayList<MeData.MiniPacket>,
        miniPacketSelected: java.util.ArrayList<MeData.MiniPacket>
    ) {
        // A null packet maps to -1; unless a period id also equals -1, that reaches the final
        // branch and changes nothing.
        val id = value?.id ?: -1
        if (id == MeData.mPeriodNow.primaryPacket.id) {
            if (MeData.mPeriodNow.additional.streams == 0) {
                if (!reverse) removeScreens() else addScreens()
            } else {
                if (reverse) removeScreens() else addScreens()
            }
        } else if (id == MeData.mPeriodNext.primaryPacket.id) {
            if (MeData.mPeriodNext.additional.streams == 0) {
                if (!reverse) removeScreens() else addScreens()
            } else {
                if (reverse) removeScreens() else addScreens()
            }
        } else {
            // For a packet outside the current and next periods, fewer than 5 streams shows
            // screens on the reversed side only (streams 3 adds it there and removes it on the
            // other side); 5 or more removes it from both sides.
            if (id != -1) {
                if (value!!.additionalServices.streams < 5) {
                    if (reverse) addScreens() else removeScreens()
                } else {
                    removeScreens()
                }
            }
        }
    }

    private fun addScreens() {
        // This guard keeps at most one screens card, so repeated packet changes never duplicate
        // it.
        if (mCards.indexOf(1) < 0) {
            mCards.add(1)
            notifyItemInserted(mCards.lastIndex)
        }
    }

    private fun removeScreens() {
        for (i in 0 until mCards.size) {
            if (mCards[i] == 1) {
                mCards.removeAt(i)
                notifyItemRemoved(i)
                // Stops at the first match, because removing an item shifts the later indices.
                break
            }
        }
    }

    override fun getCard(context: Context, viewType: Int): View {
        return if (viewType == 0) ServicesCardSuspense(context) else
            ServicesCardScreens(context)
    }

    override fun onBindCard(card: RightRowCard?, position: Int) {
    }

    override fun getCount() = mCards.size

    override fun getItemViewType(position: Int) = mCards[position]

    override fun getItemId(position: Int) = mCards[position].toLong()

    override fun addEmptyItem(data: Any): Int {
        mCards.add(0, data as Int)
        notifyItemInserted(0)
        return 0
    }

    override fun fillItem(data: Any) {

    }

    override fun removeItem(data: Any) {
        for (i in 0 until mCards.size) {
            if (mCards[i] == data as Int) {
                mCards.removeAt(i)
                notifyItemRemoved(i)
                break
            }
        }
    }

    override fun onPostShow() {
        // Only a RightAnimator has the alpha switch; any other animator is left untouched.
        if (mRecyclerView?.itemAnimator is RightAnimator)
            (mRecyclerView!!.itemAnimator as RightAnimator).alphaAnimator = true
    }

    override fun onPreShow() {
        if (mRecyclerView?.itemAnimator is RightAnimator)
            (mRecyclerView!!.itemAnimator as RightAnimator).alphaAnimator = false
    }
}
