package tasks

import android.view.View
import tv.zaltato.catalog.CatalogFragment

/** Case 23, before the catalogue's first draw: the menu's progress applies to the laid-out views, and the layout is no longer pending. */
class ViewTask(private val view: View, private val fragment: CatalogFragment, private val case: Int) : Runnable {
    override fun run() {
        fragment.applyMenuProgress(fragment.catalogModel.progressState.value)
        fragment.layoutPending.set(true)
    }
}
