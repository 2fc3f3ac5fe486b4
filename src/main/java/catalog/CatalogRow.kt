package catalog

import tv.zaltato.android.ui.catchUp2.classes.CatalogDataItem

/** One row of a catalogue: its title, the items loaded and the row's full [count] (0: unknown). */
class CatalogRow(val title: String, val items: List<CatalogDataItem>, val count: Int = 0)

/** A cell of a catalogue row: the item at [position]. */
data class CatalogCell(val position: Int, val item: CatalogDataItem)
