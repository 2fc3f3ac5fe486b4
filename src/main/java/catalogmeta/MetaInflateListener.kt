package catalogmeta

import android.view.View
import android.view.ViewGroup
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import tv.zaltato.android.ui.dashboard.catalogs.CatalogView

/** Puts the catalogue's meta layout, inflated off the main thread, into the catalogue view and binds it. */
class MetaInflateListener(private val catalogView: CatalogView) : AsyncLayoutInflater.OnInflateFinishedListener {
    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
        catalogView.addView(view)
        catalogView.bindViews(view)
    }
}
