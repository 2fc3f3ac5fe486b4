package inflatelistener

import android.view.View
import android.view.ViewGroup
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import dashboard.DashboardCardView

/**
 * Puts a dashboard card's layout, inflated off the main thread, into the card and binds it. A card
 * that already inflated its layout when it was attached keeps that one.
 */
class InflateListener(private val card: DashboardCardView) : AsyncLayoutInflater.OnInflateFinishedListener {
    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
        if (!card.isInflated) {
            card.addView(view)
            card.bindViews(view)
        }
    }
}
