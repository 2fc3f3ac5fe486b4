package card

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * The item animator of a card row. While [insertCallback] or [removeCallback] is set, the next
 * added or removed card is handed to it with the function that ends its animation, so the caller
 * animates it; the callback is used once. Otherwise it animates as [DefaultItemAnimator].
 */
class CardLayout(private val recyclerView: RecyclerView) : DefaultItemAnimator() {

    var insertCallback: ((BaseCardLayout, () -> Unit) -> Unit)? = null
    var removeCallback: ((BaseCardLayout, () -> Unit) -> Unit)? = null

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        val callback = insertCallback
        val card = holder.itemView as? BaseCardLayout
        if (callback == null || card == null) return super.animateAdd(holder)
        insertCallback = null
        dispatchAddStarting(holder)
        callback(card, finishOnce { dispatchAddFinished(holder) })
        return false
    }

    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        val callback = removeCallback
        val card = holder.itemView as? BaseCardLayout
        if (callback == null || card == null) return super.animateRemove(holder)
        removeCallback = null
        dispatchRemoveStarting(holder)
        callback(card, finishOnce { dispatchRemoveFinished(holder) })
        return false
    }

    private fun finishOnce(finish: () -> Unit): () -> Unit {
        var done = false
        return {
            if (!done) {
                done = true
                // The row may be laying out; the animator reports when it is done.
                recyclerView.post(finish)
            }
        }
    }
}
