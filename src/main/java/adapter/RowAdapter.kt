package adapter

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import images.ImageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import metaitems.MetaItem
import metaitems.ResourceIcon
import metaitems.UrlIcon
import network.NetworkManager

/**
 * The content row's adapter (the player's, the media player's and the dashboard's rows): each item
 * a focusable card with its icon over its title. [id] is the value the row was made for, handed on
 * to the rows made from this adapter; when the network comes back, the cards load their images again.
 */
class RowAdapter(
    val id: Long,
    val scope: CoroutineScope,
    val imageManager: ImageManager,
    val networkManager: NetworkManager,
) : ListAdapter<MetaItem, RowAdapter.Holder>(Diff) {

    init {
        networkManager.networkAvailable.drop(1).filter { it }
            .onEach { notifyItemRangeChanged(0, itemCount) }.launchIn(scope)
    }

    fun updateItems(items: List<MetaItem>) = submitList(items)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        isFocusable = true
        gravity = Gravity.CENTER
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        val view = holder.view
        view.text = item.title(view.context)
        imageManager.clear(view.context, holder.target)
        when (val icon = item.icon) {
            is UrlIcon -> imageManager.load(view.context, holder.target, icon.url)
            is ResourceIcon -> holder.target(AppCompatResources.getDrawable(view.context, icon.resId))
            null -> holder.target(null)
        }
    }

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view) {
        /** Puts the card's icon above its title. */
        val target: (Drawable?) -> Unit = { view.setCompoundDrawablesWithIntrinsicBounds(null, it, null, null) }
    }

    private object Diff : DiffUtil.ItemCallback<MetaItem>() {
        override fun areItemsTheSame(oldItem: MetaItem, newItem: MetaItem) = oldItem == newItem

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: MetaItem, newItem: MetaItem) = oldItem == newItem
    }
}
