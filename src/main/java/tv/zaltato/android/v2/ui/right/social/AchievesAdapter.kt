/*
 * Shows achievements as a row of AchieveCard views, one card per item and bound by position.
 * setData replaces the whole list, while the insert, fill and remove calls are accepted but change
 * nothing.
 */
package tv.zaltato.android.v2.ui.right.social

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import tv.zaltato.android.v2.ui.right.RightRowAdapter
import tv.zaltato.android.v2.ui.right.RightRowCard

class AchievesAdapter(reverse: Boolean) : RightRowAdapter(reverse) {

    private var mData:ArrayList<SocialDriver.Achieve>? = null

    override fun getCard( context: Context, viewType: Int) : View? {
        return AchieveCard(context)
    }

    /**
     * Reports zero items until setData has supplied a list.
     */
    override fun getCount(): Int {
        return if(mData != null)
            mData!!.size
        else
            0
    }

    override fun onBindCard(card:RightRowCard?, position: Int) {
        // Binding relies on every card being an AchieveCard and on the list being set, which holds
        // whenever the count is above zero.
        if(card != null){
            (card as AchieveCard).bind(mData!![position])
        }
    }

    fun setData(achieves: ArrayList<SocialDriver.Achieve>){
        // Keeps the caller's list itself and redraws every card, so any sorting must happen before
        // this call.
        mData = achieves
        notifyDataSetChanged()
    }

    override fun addEmptyItem(data: Any): Int {
        return 0
    }

    override fun fillItem(data: Any) {

    }

    override fun getItemId(position: Int): Long {
        // Ids follow position, so after setData the same id may belong to a different achievement.
        return position.toLong()
    }

    override fun removeItem(data: Any) {

    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
