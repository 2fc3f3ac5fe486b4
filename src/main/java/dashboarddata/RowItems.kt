package dashboarddata

import androidx.recyclerview.widget.RecyclerView.NO_POSITION
import metaitems.MetaItem
import contentrow.AnimationDirection

/** How a new list replaces a content row's list: null loads it in place. */
enum class LoadMode { DEFAULT, FROM_BOTTOM, FROM_LEFT, FROM_RIGHT, FROM_TOP }

/**
 * A content row's list: [items], the [position] to focus (NO_POSITION keeps the focus), whether the
 * row has a parent row to go back to, how it comes in ([direction]) and how its items appear.
 */
class RowItems(
    val items: List<MetaItem>,
    var position: Int = NO_POSITION,
    val isHasParent: Boolean = false,
    val direction: LoadMode? = null,
    val animationDirection: AnimationDirection = AnimationDirection.DEFAULT,
) {
    fun withDirection(animationDirection: AnimationDirection) = RowItems(items, position, isHasParent, direction, animationDirection)
}
