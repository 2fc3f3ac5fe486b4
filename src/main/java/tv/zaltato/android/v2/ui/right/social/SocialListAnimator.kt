/*
 * Item animator that keeps one duration for all four animation kinds, slides added items up from
 * below and moves removed items up out of view. Start positions, interpolator, delays and
 * listeners come from BaseItemAnimator hooks.
 */
package tv.zaltato.android.v2.ui.right.social

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import tv.zaltato.android.v2.ui.right.BaseItemAnimator

class SocialListAnimator : BaseItemAnimator() {

    /**
     * The setter pushes a new value into all four durations; init repeats this for the default 250
     * because an initializer does not go through the setter.
     */
    var duration: Long = 250
        set (value) {
            field = value
            setRemoveDuration(value)
            setMoveDuration(value)
            setAddDuration(value)
            setChangeDuration(value)
        }

    init {
        setRemoveDuration(duration)
        setMoveDuration(duration)
        setAddDuration(duration)
        setChangeDuration(duration)
    }

    override fun preAnimateAddImpl(holder: RecyclerView.ViewHolder) {
        // Offsets the item down by the root view's height, so it starts below the visible area.
        holder.itemView.translationY = holder.itemView.rootView.height.toFloat()
    }

    override fun animateAddImpl(holder: RecyclerView.ViewHolder) {
        ViewCompat.animate(holder.itemView)
                .translationY(0f)
                .setDuration(addDuration)
                .setInterpolator(mInterpolator)
                .setListener(DefaultAddVpaListener(holder))
                .setStartDelay(getAddDelay(holder))
    }

    override fun animateRemoveImpl(holder: RecyclerView.ViewHolder) {
        // y is absolute within the parent, so -height puts the item's bottom edge at the parent's
        // top.
        ViewCompat.animate(holder.itemView)
                .y(-holder.itemView.height.toFloat())
                .setDuration(removeDuration)
                .setInterpolator(mInterpolator)
                .setListener(DefaultRemoveVpaListener(holder))
                .setStartDelay(getRemoveDelay(holder))
    }

}
