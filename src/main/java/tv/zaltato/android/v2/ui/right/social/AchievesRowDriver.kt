/*
 * Feeds the achievements row: unreached items go to the left adapter sorted by ascending corners,
 * and reached items go to the right adapter sorted by descending corners.
 */
package tv.zaltato.android.v2.ui.right.social

import android.util.DisplayMetrics
import android.util.TypedValue

import tv.zaltato.android.v2.ui.right.RightRowDriver

class AchievesRowDriver : RightRowDriver() {

    override val mLeftAdapter = AchievesAdapter(true)
    override val mRightAdapter = AchievesAdapter(false)

    /**
     * Converts 200 dp to pixels, for example 400 px at a density of 2.
     */
    override fun getRecyclerPadding(dm: DisplayMetrics) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200.0f, dm).toInt()

    fun setData(reached:ArrayList<SocialDriver.Achieve>,
                unReached:ArrayList<SocialDriver.Achieve>){

        if(unReached.size > 1)
            unReached.sortBy { it.corners }

        mLeftAdapter.setData(unReached)

        if(reached.size > 1)
            reached.sortByDescending { it.money +it.bonus}
        if(reached.size > 1)
            // Both sorts are stable, so reached items with equal corners stay ordered by money
            // plus bonus, highest first.
            reached.sortByDescending { it.corners }
        mRightAdapter.setData(reached)
    }
}
