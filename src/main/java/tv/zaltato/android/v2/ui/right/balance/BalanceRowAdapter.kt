/*
 * Supplies up to two cards for one side of the balance row: a pay card for view type 0 and a bonus
 * card for any other type. When reverse is set, view types are shifted up by one, so that side can
 * only show the bonus card. mBonusCard, which is 0 or 1, says whether the bonus card is present,
 * and addEmptyItem and removeItem switch it on and off.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.content.Context
import android.view.View

import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.RightAnimator
import tv.zaltato.android.v2.ui.right.RightRowAdapter
import tv.zaltato.android.v2.ui.right.RightRowCard

class BalanceRowAdapter(reverse: Boolean): RightRowAdapter(reverse)  {

    private var mData: ArrayList<BalanceRowDriver.BalanceMiniData>? = null
    private val mAnim = RightAnimator(true, null, reverse).apply { removeAnimate = false }
    private var mBonusCard: Int = 0

    override fun getCard(context: Context, viewType: Int): View? {
        return when(viewType) {
            0-> BalanceCardPay(context)
            else -> BalanceCardBonus(context)
        }
    }

    /**
     * Without reverse, position 0 is the pay card and position 1 is the bonus card; with reverse,
     * position 0 becomes type 1, the bonus card.
     */
    override fun getItemViewType(position: Int): Int {
        return when(reverse) {
            true -> position+1
            else -> position
        }
    }

    override fun getCount(): Int =
        when {
            reverse -> mBonusCard
            else -> 1+mBonusCard
        }

    override fun fillItem(data: Any) {

    }

    override fun addEmptyItem(data: Any): Int {
        mBonusCard = 1
        // This gives 0 when reversed and 1 otherwise, which is the slot the bonus card takes on
        // each side.
        val i = 1 xor if (reverse) 1 else 0
        notifyItemInserted(i)
        return i
    }

    override val mAnimator: RightAnimator
        get() = mAnim

    override fun removeItem(data: Any) {
        mBonusCard = 0
        // Position 0 on the reversed side and position 1 on the other side, matching the slot
        // addEmptyItem reports.
        notifyItemRemoved(if (reverse) 0 else 1)
    }

    override fun onBindCard(card: RightRowCard?, position: Int) {
    }

    /**
     * The bonus card starts on the non-reversed side when bonusPay is set, and on the reversed
     * side when it is not.
     */
    init {
        if (MeData.payData.bonusPay && !reverse) {
            mBonusCard = 1
        }
        if (!MeData.payData.bonusPay && reverse)
            mBonusCard = 1
    }

    /**
     * The list is only stored; the number of cards comes from mBonusCard, not from the list's
     * size.
     */
    fun setData(data: ArrayList<BalanceRowDriver.BalanceMiniData>) {
        mData = data
        notifyDataSetChanged()
    }
}
