package callbacks

import tv.zaltato.catalog.CatalogFragment

/** Case 17: the column's focused item at a position; the catalogue's meta view shows its programme. */
class FragmentCallback(private val case: Int, private val fragment: CatalogFragment) : (Int) -> Unit {
    override fun invoke(position: Int) = fragment.binding.rowMeta.bindItem(fragment.columnAdapter.items.getOrNull(position))
}
