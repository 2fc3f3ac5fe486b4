package contentrow

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import metaitems.MetaItem
import adapter.RowAdapter
import tv.zaltato.dashboard.ContentFrame

/** The side new items of a row come in from. */
enum class AnimationDirection { DEFAULT, FROM_LEFT, FROM_RIGHT, FROM_TOP, FROM_BOTTOM }

/** The load of a content frame's second row for the item [id]. */
class SecondRowJob(val id: Long, val job: Job)

/** Shows each list of [items] in [frame]'s second row, faded in while it has items. */
suspend fun loadSecondRow(items: Flow<List<MetaItem>>, frame: ContentFrame) = items.collect { list ->
    (frame.secondRow.adapter as? RowAdapter)?.submitList(list)
    frame.secondRow.animate().alpha(if (list.isEmpty()) 0f else 1f).start()
}

/** A row's item animator: added items slide in from [direction] as they fade in. */
class RowItemAnimator : DefaultItemAnimator() {
    var direction = AnimationDirection.DEFAULT

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        val view = holder.itemView
        val added = super.animateAdd(holder)
        when (direction) {
            AnimationDirection.FROM_LEFT -> view.translationX = -view.width.toFloat()
            AnimationDirection.FROM_RIGHT -> view.translationX = view.width.toFloat()
            AnimationDirection.FROM_TOP -> view.translationY = -view.height.toFloat()
            AnimationDirection.FROM_BOTTOM -> view.translationY = view.height.toFloat()
            AnimationDirection.DEFAULT -> {}
        }
        view.animate().translationX(0f).translationY(0f).setDuration(addDuration).start()
        return added
    }
}
