/*
 * Extends MotionLayout by rewriting focusSearch results for directional navigation. When the
 * default search lands on a focus frame, moving down, unless it starts from a catalog select
 * button, redirects to btn_catalog_zaltato. Otherwise a frame inside a RecyclerView is redirected
 * to the list's first fully visible item. Landing on btn_catalog clicks it instead of focusing it.
 */
package tv.zaltato.android.ui.dashboard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import focusview.FocusFrameLayout
import tv.zaltato.android.R
import tv.zaltato.android.ui.dashboard.catalogs.CatalogSelectButton

class DashboardLayout(
    context: Context,
    attrs: AttributeSet?
) : MotionLayout(context, attrs) {
    override fun focusSearch(currentView: View?, direction: Int): View? {
        val findView = super.focusSearch(currentView, direction)

        if (findView is FocusFrameLayout) {
            // Moving down onto a focus frame from anything other than a catalog select button
            // always lands on btn_catalog_zaltato.
            if (direction == View.FOCUS_DOWN && currentView !is CatalogSelectButton) {
                return findViewById(R.id.btn_catalog_zaltato)
            }

            val localParent = findView.parent

            // Inside a list, focus lands on the first fully visible item
            if (localParent is RecyclerView) {
                val lp = localParent.layoutManager

                if (lp is LinearLayoutManager) {
                    var firstCompletelyVisibleItemPosition = lp.findFirstCompletelyVisibleItemPosition()

                    // A value of -1, RecyclerView.NO_POSITION, means no item is fully visible, and
                    // the default result is kept.
                    if (firstCompletelyVisibleItemPosition >= 0) {
                        val itemView = lp.findViewByPosition(firstCompletelyVisibleItemPosition)

                        if (itemView != null) {
                            return itemView
                        }
                    }
                }
            }
        } else if (findView?.id == R.id.btn_catalog) {
            // Returning null after the click leaves focus where it was.
            findView.callOnClick()
            return null
        }

        return findView
    }
}
