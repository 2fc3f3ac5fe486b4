package forms

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import poster.Poster

/**
 * The posters beside a form: the starter (the card the form opens with) and the others. A tap on a
 * poster hands its data to the form; the poster the form shows is marked selected.
 */
class PosterAdapter(private val callbacks: PosterAdapterCallbacks) : RecyclerView.Adapter<PosterAdapter.Holder>() {
    class PosterItem(val posterClass: Class<out Poster>, val data: Any)

    class Holder(val poster: Poster) : RecyclerView.ViewHolder(poster)

    private val items = ArrayList<PosterItem>()
    private val classes = ArrayList<Class<out Poster>>()

    /** The first poster; setting it starts the list anew. */
    var starter: PosterItem? = null
        set(value) {
            field = value
            items.clear()
            value?.let { items.add(it) }
            notifyDataSetChanged()
        }

    fun add(posters: Array<PosterItem>) {
        val start = items.size
        items.addAll(posters)
        notifyItemRangeInserted(start, posters.size)
    }

    /** The form shows the starter's card again, and the list scrolls back to it from [position]. */
    fun moveToStarter(position: Int) {
        val starter = starter ?: return
        callbacks.select(starter.data)
        notifyDataSetChanged()
        callbacks.scrollTo(position, 0)
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        val posterClass = items[position].posterClass
        if (posterClass !in classes) classes.add(posterClass)
        return classes.indexOf(posterClass)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(classes[viewType].getConstructor(Context::class.java).newInstance(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.poster.setData(item.data)
        holder.poster.isSelected = item.data == callbacks.selected
        holder.poster.setOnClickListener {
            callbacks.select(item.data)
            notifyDataSetChanged()
        }
    }
}
