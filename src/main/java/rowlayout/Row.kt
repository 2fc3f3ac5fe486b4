package rowlayout

import android.view.View
import android.view.animation.Interpolator

/** Where a row keeps its focused item; SCROLLBAR: wherever it is, the row scrolling only to show it. */
enum class FocusGravity { CENTER, BEGINNING, BEYOND_BEGINNING, BEYOND_END, SCROLLBAR }

enum class Orientation { VERTICAL, HORIZONTAL }

/** Sizes of a row's first and last item along the row, margins included. */
data class ItemSize(val first: Int, val last: Int)

/** A row adapter that counts its items for the scroll progress: [dummyItemCount] replaces the item count when not negative. */
interface RowAdapterInterface {
    val dummyItemCount: Int
}

/** A row's layout manager: it scrolls a focused item to the row's focus position. */
interface RowLayoutInterface {
    fun alignView(view: View)
    fun scrollToView(view: View, smooth: Boolean, smoothInterpolator: Interpolator, duration: Int)
}
