/*
 * Compares two catalogue arrays for DiffUtil. Only items matched by type and id are checked for
 * changed contents.
 */
package catalog

import androidx.recyclerview.widget.DiffUtil
import tv.zaltato.android.ui.catchUp2.classes.CatalogDataItem

/** Catalogue items are the same when type and id agree, unchanged when equal. */
class CatalogDiffCallback(private val old: Array<CatalogDataItem>, private val new: Array<CatalogDataItem>) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size
    override fun getNewListSize() = new.size
    /**
     * Two items that share an id but differ in type count as different items, so one is removed
     * and the other inserted.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        old[oldItemPosition].type == new[newItemPosition].type && old[oldItemPosition].id == new[newItemPosition].id
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = old[oldItemPosition] == new[newItemPosition]
}
