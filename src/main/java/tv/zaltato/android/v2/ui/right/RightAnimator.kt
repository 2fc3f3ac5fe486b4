/*
 * Animates RecyclerView items sliding in from and out to one side of the root view, or fading them
 * when alphaAnimator is set and no AnimListener is attached. preAnimateAddImpl places each item at
 * its starting offset or zero alpha, then animateAddImpl brings it back to translationX 0 or alpha
 * 1, using the shared interpolator and the per-holder delay. AnimListener and Listener receive
 * add, remove, move and dx events so callers can run matching animations.
 */
package tv.zaltato.android.v2.ui.right

import android.view.animation.Interpolator

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

class RightAnimator(
    val animate: Boolean = true,
    var listener: Listener? = null,
    val reversed: Boolean = true,
) : BaseItemAnimator() {
    /**
     * One duration in milliseconds, copied into all four base durations by init.
     */
    val duration = 250L

    var removeAnimate = true
    var showMode = true

    var animListener: AnimListener? = null
    var alphaAnimator = false

    init {
        addDuration = duration
        changeDuration = duration
        moveDuration = duration
        removeDuration = duration
    }

    interface AnimListener {
        fun onPreAdd(holder: RecyclerView.ViewHolder) {}
        fun onPreRemove(holder: RecyclerView.ViewHolder) {}
        fun onRemove(holder: RecyclerView.ViewHolder, removeDuration: Long) {}
        fun onAdd(holder: RecyclerView.ViewHolder, addDuration: Long) {}
        fun onMoveStart(mInterpolator: Interpolator) {}
        fun onDx(dx: Int, moveDuration: Long) {}
    }

    interface Listener {
        fun onAddPre(toX: Float, duration: Long, holder: RecyclerView.ViewHolder) {}
        fun onAdd(toX: Float, duration: Long, holder: RecyclerView.ViewHolder) {}
    }

    /**
     * An attached AnimListener makes this take the translation branch even when alphaAnimator is
     * true, so its onPreAdd has to set any starting offset itself.
     */
    override fun animateAddImpl(holder: RecyclerView.ViewHolder) {
        animListener?.onAdd(holder, addDuration)
        // The view's x still includes the translation set in preAnimateAddImpl, so Listener gets
        // the starting position.
        listener?.onAdd(holder.itemView.x, addDuration, holder)
        if (animListener == null && alphaAnimator) {
            ViewCompat.animate(holder.itemView).alpha(1f).setDuration(addDuration)
                .setInterpolator(mInterpolator).setListener(DefaultAddVpaListener(holder))
                .setStartDelay(getAddDelay(holder)).start()
        } else {
            ViewCompat.animate(holder.itemView).translationX(0f).setDuration(addDuration)
                .setInterpolator(mInterpolator).setListener(DefaultAddVpaListener(holder))
                .setStartDelay(getAddDelay(holder)).start()
        }
    }

    /**
     * With reversed true and a 1080-pixel root, the item starts at translationX -1080.
     */
    override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder) {
        if (animListener == null) {
            if (alphaAnimator)
                holder.itemView.alpha = 0f
            else
                // Start off-screen: to the right, or to the left when reversed
                holder.itemView.translationX =
                    holder.itemView.rootView.width.toFloat() * if (reversed) -1 else 1
        }
        animListener?.onPreAdd(holder)
    }

    override fun animateRemoveImpl(holder: RecyclerView.ViewHolder) {
        animListener?.onRemove(holder, removeDuration)
        if (animListener == null && alphaAnimator) {
            ViewCompat.animate(holder.itemView).alpha(0f).setDuration(removeDuration)
                .setInterpolator(mInterpolator).setListener(DefaultRemoveVpaListener(holder))
                .setStartDelay(getRemoveDelay(holder))
        } else {
            // Exits on the same side it entered from, using the same sign of the root width as
            // preAnimateAddImpl.
            ViewCompat.animate(holder.itemView)
                .translationX(holder.itemView.rootView.width.toFloat() * if (reversed) -1 else 1)
                .setDuration(removeDuration).setInterpolator(mInterpolator)
                .setListener(DefaultRemoveVpaListener(holder))
                .setStartDelay(getRemoveDelay(holder))
        }
    }

    override fun preAnimateRemove(holder: RecyclerView.ViewHolder) {
        super.preAnimateRemove(holder)
        animListener?.onPreRemove(holder)
    }

    override fun onDx(dx: Int, moveDuration: Long) {
        animListener?.onDx(dx, moveDuration)
        super.onDx(dx, moveDuration)
    }

    /**
     * This only notifies the AnimListener; super is not called.
     */
    override fun onMoveStarting(item: RecyclerView.ViewHolder?) {
        animListener?.onMoveStart(mInterpolator)
    }
}
