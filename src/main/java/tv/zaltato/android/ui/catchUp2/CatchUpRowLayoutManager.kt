/*
 * Vertical list layout that answers every request to bring a child rectangle on screen with true
 * without scrolling, so focus changes do not scroll the list by themselves.
 */
package tv.zaltato.android.ui.catchUp2

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CatchUpRowLayoutManager(
    context: Context
) : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ) = true
}
