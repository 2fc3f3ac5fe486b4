/*
 * Contract for view holders that run their own add and remove animations: preparation hooks, plus
 * animation hooks reporting progress to a ViewPropertyAnimatorListener.
 */
package tv.zaltato.android.v2.ui.right

import androidx.core.view.ViewPropertyAnimatorListener
import androidx.recyclerview.widget.RecyclerView

interface AnimateViewHolder {
    fun animateAddImpl(holder: RecyclerView.ViewHolder, listener: ViewPropertyAnimatorListener)
    fun animateRemoveImpl(holder: RecyclerView.ViewHolder, listener: ViewPropertyAnimatorListener)
    fun preAnimateAddImpl(holder: RecyclerView.ViewHolder)
    fun preAnimateRemoveImpl(holder: RecyclerView.ViewHolder)
}
