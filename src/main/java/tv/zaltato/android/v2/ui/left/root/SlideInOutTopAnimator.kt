/*
 * Item animator built on the root default animator for one RecyclerView, overriding how an item's
 * animation ends.
 */
package tv.zaltato.android.v2.ui.left.root

import androidx.recyclerview.widget.RecyclerView

class SlideInOutTopAnimator constructor(private val mRecyclerView: RecyclerView) : RootRecyclerDefaultAnimator<SlideInOutTopAnimator>() {

    override fun endAnimation(item: RecyclerView.ViewHolder) {
        endAnimationListener
    }
}
