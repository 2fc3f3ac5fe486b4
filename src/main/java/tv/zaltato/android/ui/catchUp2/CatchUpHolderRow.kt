/*
 * Holder for one catch-up CatalogRow shown as a horizontal list. The adapter's callbacks read the
 * holder's current item when they fire, so they follow rebinding; while item is null, clicks are
 * dropped and focus returns false. The row view must be a ViewGroup whose first child is a
 * CatalogRecyclerView. One FocusHighlightDrawable serves as both the row background and the
 * spacing decoration's drawable.
 */
package tv.zaltato.android.ui.catchUp2

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import catalog.CatalogAdapter
import focus.FocusHighlightDrawable
import focus.RowSpacingDecoration
import catalog.CatalogCell
import catalog.CatalogRow
import tv.zaltato.android.ui.catchUp2.classes.CatalogDataItem
import tv.zaltato.android.ui.dashboard.catalogs.CatalogRecyclerView

class CatchUpHolderRow(
    viewType: Int,
    view: View,
    private val onItemClick: (row: CatalogRow, item: CatalogDataItem) -> Unit,
    private val onItemFocus: (focusedView: View, row: CatalogRow, cell: CatalogCell, selected: Boolean) -> Boolean
) :
    RecyclerView.ViewHolder(view) {

    private val background = FocusHighlightDrawable()
    private val adapter: CatalogAdapter = CatalogAdapter(
        cellType = viewType,
        onItemClick = {
            onItemClick(item ?: return@CatalogAdapter, it)
        },
        onItemFocus = { focusedView, cell, selected ->
            item?.let { onItemFocus.invoke(focusedView, it, cell, selected) } ?: false
        },
    )
    private val recyclerView: CatalogRecyclerView

    init {
        val spacing = RowSpacingDecoration(background)
        view.background = background

        recyclerView = (view as ViewGroup).getChildAt(0) as CatalogRecyclerView
        recyclerView.adapter = adapter
        recyclerView.layoutManager = object : LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false) {
            override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
                // Lays out 200 extra pixels on each side, so cells just past the edges exist
                // before scrolling reaches them.
                extraLayoutSpace[0] = 200
                extraLayoutSpace[1] = 200
            }

            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
                // Reports the request as handled without scrolling, so focusing a partly hidden
                // cell does not move the list.
                return true
            }
        }
        recyclerView.addItemDecoration(spacing)
    }

    var title: String = ""
    var item: CatalogRow? = null

    fun updateTitle() {
        // Must be called after item changes. "Movies" with count 0 and 3 items gives "Movies (3)",
        // count 12 gives "Movies (12)", no items gives "Movies", and a null item gives "".
        title = item?.let { row ->
            row.title + if (row.items.isEmpty()) {
                ""
            } else {
                " (${row.count.takeIf { it > 0 } ?: row.items.size})"
            }
        } ?: ""
    }
}
