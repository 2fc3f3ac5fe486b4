/*
 * Horizontal grid layout manager that resizes each item and sets its margins whenever its layout
 * params are checked, always accepting them.
 */
package tv.zaltato.zaltato_me.ui.login

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class LoginAccountsLayoutManager(context: Context, spanCount: Int) :
    GridLayoutManager(context, spanCount, RecyclerView.HORIZONTAL, false) {
    override fun checkLayoutParams(lp: RecyclerView.LayoutParams): Boolean {
        val actualWidth = getWidth()
        // Items take half the width, or width/2.4 above four items; at 1920 px that is 960 or 800
        // px.
        val divideSize = if (getItemCount() > 4) 2.4f else 2.0f
        lp.width = (actualWidth / divideSize).roundToInt()
        if (getItemCount() > 1) {
            lp.setMarginStart(0)
            lp.setMarginEnd(0)
        } else {
            // A single item gets an eighth of the width as margin on each side, 240 px at 1920.
            val margin = (getWidth() / 8)
            lp.setMarginStart(margin)
            lp.setMarginEnd(margin)
        }
        return true
    }
}
