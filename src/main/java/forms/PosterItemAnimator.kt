package forms

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/** The posters' animations; the list's spacing, which depends on how many posters there are, is laid out again after each. */
class PosterItemAnimator(private val list: RecyclerView) : DefaultItemAnimator() {
    override fun onAnimationFinished(viewHolder: RecyclerView.ViewHolder) {
        super.onAnimationFinished(viewHolder)
        list.post { list.invalidateItemDecorations() }
    }
}
