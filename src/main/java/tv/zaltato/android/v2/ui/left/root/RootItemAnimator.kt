/*
 * An item animator that, when the row at focusPosition moves during an adapter change, scrolls the
 * RecyclerView by the same vertical distance in step with the move. animateMove builds a
 * ValueAnimator for that row, onMoveStarting starts it when the default move begins, and its end
 * listener detaches itself and clears anim. focusPosition has to be set before the change is
 * dispatched for the row to be matched.
 */
package tv.zaltato.android.v2.ui.left.root

import android.animation.Animator
import android.animation.ValueAnimator
import android.util.Log
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class RootItemAnimator constructor(val rootRecyclerView: RootRecyclerView) : DefaultItemAnimator() {

    var anim: ValueAnimator? = null

    /**
     * Adapter position of the row whose move drives the scroll.
     */
    var focusPosition: Int = -1

    override fun onMoveStarting(item: RecyclerView.ViewHolder?) {
        if (item != null && item.adapterPosition == focusPosition) {
            // Starting here rather than in animateMove keeps the scroll in step with the moment
            // the default animator begins this row's move.
            anim?.start()
        }
        super.onMoveStarting(item)
    }

    override fun animateMove(holder: RecyclerView.ViewHolder?, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        if (holder != null && holder.adapterPosition == focusPosition) {
            // E.g. fromY 100 and toY 340 animate 0 to 240 over the default move duration.
            anim = ValueAnimator.ofInt(0, toY - fromY)
            anim!!.duration = moveDuration
            // Scrolls the list along with the focused item's move
            anim!!.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                // The last value applied, so each update scrolls only the difference and the
                // deltas sum to toY - fromY.
                var last = 0
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val value = animation.animatedValue as Int
                    val delta = value - last
                    last = value
                    if (delta != 0) {
                        rootRecyclerView.scrollBy(0, delta)
                    }
                }
            })
            anim!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    val ended = animation as? ValueAnimator
                    ended?.removeAllUpdateListeners()
                    ended?.removeAllListeners()
                    // Clear anim only if no newer animator has replaced it since this one was
                    // created.
                    if (anim === ended) anim = null
                }

                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationStart(animation: Animator?) {}
            })

            Log.e(javaClass.simpleName, "M " + focusPosition + " " + holder.adapterPosition + " " + fromY + " " + toY)
        }
        // The normal translation animation still runs for every holder, including the focused one.
        return super.animateMove(holder, fromX, fromY, toX, toY)
    }
}
