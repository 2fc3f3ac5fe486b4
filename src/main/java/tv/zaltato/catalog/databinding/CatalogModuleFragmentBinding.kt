/*
 * Collects the catalog screen's views under an InterfaceConstraintLayout root: its content frame,
 * root menu, catalog column Row, filter and row meta views. bind casts the root to that type and
 * looks up each child by id in constructor order. The trailing comma in the call is only Kotlin
 * syntax.
 */
package tv.zaltato.catalog.databinding

import android.view.View
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R
import tv.zaltato.catalog.catalog.filter.FilterLayout
import tv.zaltato.catalog_row.meta.RowMetaView
import tv.zaltato.common.interface_layout.InterfaceConstraintLayout
import tv.zaltato.dashboard.DashboardRootRecycler
import tv.zaltato.module.row.v2.Row

/** Binding of layout/catalog_module_fragment. */
class CatalogModuleFragmentBinding(
    private val rootView: InterfaceConstraintLayout,
    @JvmField val catalogContent: FrameLayout,
    @JvmField val rootMenu: DashboardRootRecycler,
    @JvmField val catalogColumn: Row,
    @JvmField val filterView: FilterLayout,
    @JvmField val rowMeta: RowMetaView,
    @JvmField val rowMetaTop: View,
    @JvmField val rowMetaCenter: View,
) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        /**
         * Static on the JVM, so Java can call CatalogModuleFragmentBinding.bind(view).
         */
        @JvmStatic
        fun bind(view: View) = CatalogModuleFragmentBinding(
            view as InterfaceConstraintLayout, view.findViewById(R.id.catalogContent), view.findViewById(R.id.rootMenu),
            view.findViewById(R.id.catalogColumn), view.findViewById(R.id.filterView), view.findViewById(R.id.rowMeta),
            view.findViewById(R.id.rowMetaTop), view.findViewById(R.id.rowMetaCenter),
        )
    }
}
