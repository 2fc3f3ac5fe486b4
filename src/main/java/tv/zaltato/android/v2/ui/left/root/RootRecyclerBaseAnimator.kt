package tv.zaltato.android.v2.ui.left.root

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the root list's item animators: a DefaultItemAnimator that reports each finished item
 * animation to [endAnimationListener]. T is the animator's own type.
 */
abstract class RootRecyclerBaseAnimator<T : RootRecyclerBaseAnimator<T>> : DefaultItemAnimator() {

    interface EndAnimationListener {
        fun onEndAnimation(holder: RecyclerView.ViewHolder) {}
    }

    var endAnimationListener: EndAnimationListener? = null

    override fun onAnimationFinished(viewHolder: RecyclerView.ViewHolder) {
        super.onAnimationFinished(viewHolder)
        endAnimationListener?.onEndAnimation(viewHolder)
    }
}
