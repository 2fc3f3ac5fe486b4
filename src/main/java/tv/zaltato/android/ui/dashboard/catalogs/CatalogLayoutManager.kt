/*
 * Lays out catalog items in a single horizontal row and keeps extra items laid out past both
 * edges. It also stops the row from scrolling on its own when a child asks to be shown on screen.
 */
package tv.zaltato.android.ui.dashboard.catalogs

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CatalogLayoutManager(ctx: Context) : LinearLayoutManager(ctx, HORIZONTAL, false) {

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean
    ): Boolean {
        return super.requestChildRectangleOnScreen(parent, child, rect, immediate)
    }

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        // Index 0 is extra space at the start and index 1 is extra space at the end. Both stay at
        // 200 px, whatever the state.
        extraLayoutSpace[0] = 200
        extraLayoutSpace[1] = 200
    }

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean {
        // Reports every request as handled without scrolling, so focusing a child never moves the
        // row by this path.
        return true
    }

}
