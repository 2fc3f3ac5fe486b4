package adapter

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row holder of an [ItemAdapterBase]: [bind] shows a whole item, [partialBind] one change payload. */
open class ItemViewHolder<T : ListItem>(view: View) : RecyclerView.ViewHolder(view) {
    open fun bind(item: T) {}

    open fun partialBind(data: Bundle) {}
}
