/*
 * Gathers the dashboard's views. bind casts the root, finds each view by id, and builds a nested
 * DashboardCatalogBinding from the view with id catalog. Callers then reach rows, panels, labels
 * and header buttons as fields, and the catalogue's six buttons through catalog.
 */
package viewbinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R
import tv.zaltato.catalog_row.meta.RowMetaView
import tv.zaltato.common.interface_layout.InterfaceLayout
import tv.zaltato.dashboard.ContentFrame
import tv.zaltato.dashboard.DashboardRootRecycler
import tv.zaltato.dashboard.widgets.NewsScrollView
import tv.zaltato.dashboard.widgets.WidgetsLayout
import tv.zaltato.module.row.v2.Row

/** Binding of layout/dashboard_module_fargment. */
class DashboardBinding(
    private val rootView: InterfaceLayout,
    @JvmField val rootRecycler: DashboardRootRecycler,
    @JvmField val contentFrame: ContentFrame,
    @JvmField val catalog: DashboardCatalogBinding,
    @JvmField val rowHeader: RowMetaView,
    @JvmField val topAnchor: View,
    @JvmField val collapseSpace: View,
    @JvmField val widgetsLayout: WidgetsLayout,
    @JvmField val collapsedPanel: View,
    @JvmField val collapsedLabel: TextView,
    @JvmField val expandedLabel: TextView,
    @JvmField val collapsedIndicator: View,
    @JvmField val weatherRecycler: Row,
    @JvmField val channelsRow: Row,
    @JvmField val topBackground: View,
    @JvmField val bottomBackground: View,
    @JvmField val animationView: NewsScrollView,
    @JvmField val firstHeaderButton: View,
    @JvmField val secondHeaderButton: View,
    @JvmField val thirdHeaderButton: View,
) : ViewBinding {
    /**
     * Returns the root as InterfaceLayout, the type bind cast it to.
     */
    override fun getRoot() = rootView

    companion object {
        /**
         * The root must be an InterfaceLayout and the catalogue view a LinearLayout, or a cast
         * throws. Every other lookup scans the whole tree under view and takes the first view with
         * each id. Arguments follow the constructor's order, so a new view needs its parameter and
         * its lookup at the same position.
         */
        @JvmStatic
        fun bind(view: View) = DashboardBinding(
            view as InterfaceLayout, view.findViewById(R.id.rootRecycler), view.findViewById(R.id.contentFrame),
            DashboardCatalogBinding.bind(view.findViewById(R.id.catalog)), view.findViewById(R.id.rowHeader),
            view.findViewById(R.id.topAnchor), view.findViewById(R.id.collapseSpace), view.findViewById(R.id.widgetsLayout),
            view.findViewById(R.id.collapsedPanel), view.findViewById(R.id.collapsedLabel), view.findViewById(R.id.expandedLabel),
            view.findViewById(R.id.collapsedIndicator), view.findViewById(R.id.weatherRecycler), view.findViewById(R.id.channelsRow),
            view.findViewById(R.id.topBackground), view.findViewById(R.id.bottomBackground), view.findViewById(R.id.animationView),
            view.findViewById(R.id.firstHeaderButton), view.findViewById(R.id.secondHeaderButton), view.findViewById(R.id.thirdHeaderButton),
        )
    }
}

/** Binding of layout/dashboard_catalog (the catalogue buttons). */
class DashboardCatalogBinding(
    private val rootView: LinearLayout,
    @JvmField val firstCatalogButton: View,
    @JvmField val secondCatalogButton: View,
    @JvmField val thirdCatalogButton: View,
    @JvmField val fourthCatalogButton: View,
    @JvmField val fifthCatalogButton: View,
    @JvmField val sixthCatalogButton: View,
) : ViewBinding {
    /**
     * The root is the catalogue's LinearLayout, the same view the dashboard found under id
     * catalog.
     */
    override fun getRoot() = rootView

    companion object {
        /**
         * Button ids are searched only inside the catalogue view. A missing one makes this bind,
         * and so the dashboard's bind, throw.
         */
        @JvmStatic
        fun bind(view: View) = DashboardCatalogBinding(
            view as LinearLayout, view.findViewById(R.id.firstCatalogButton), view.findViewById(R.id.secondCatalogButton),
            view.findViewById(R.id.thirdCatalogButton), view.findViewById(R.id.fourthCatalogButton),
            view.findViewById(R.id.fifthCatalogButton), view.findViewById(R.id.sixthCatalogButton),
        )
    }
}
