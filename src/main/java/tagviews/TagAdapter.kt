package tagviews

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** A list of tags, each a [TagView]; a tapped tag's position goes to [onClick]. */
class TagAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<TagAdapter.Holder>() {

    class Holder(val tag: TagView) : RecyclerView.ViewHolder(tag)

    /** The tags: name and colour (0: the label's own). */
    var tags: List<Pair<String, Int>> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TagView(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.tag.bind(tags[position].first, tags[position].second)
        holder.tag.setOnClickListener { onClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = tags.size
}
