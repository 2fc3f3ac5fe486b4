/*
 * Holds the media info screen's views: the cover and poster images, the title, meta and
 * description texts, the metaTags group, the play and back buttons with their buttonsLayout, and a
 * Row. bind keeps the root as a plain View and finds every child by id, passing them in
 * constructor order.
 */
package tv.zaltato.media_info.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R
import tv.zaltato.module.row.v2.Row

/** Binding of layout/media_info_fragment. */
class MediaInfoFragmentBinding(
    private val rootView: View,
    @JvmField val cover: ImageView,
    @JvmField val infoLayout: View,
    @JvmField val poster: ImageView,
    @JvmField val title: TextView,
    @JvmField val meta: TextView,
    @JvmField val metaTags: ViewGroup,
    @JvmField val description: TextView,
    @JvmField val budgetDues: View,
    @JvmField val buttonsLayout: View,
    @JvmField val buttonPlay: View,
    @JvmField val buttonBack: View,
    @JvmField val row: Row,
) : ViewBinding {
    /**
     * Returns the View given to bind, unchanged.
     */
    override fun getRoot() = rootView

    companion object {
        /**
         * Static for Java callers of MediaInfoFragmentBinding.bind(view).
         */
        @JvmStatic
        fun bind(view: View) = MediaInfoFragmentBinding(
            view, view.findViewById(R.id.cover), view.findViewById(R.id.infoLayout), view.findViewById(R.id.poster),
            view.findViewById(R.id.title), view.findViewById(R.id.meta), view.findViewById(R.id.metaTags),
            view.findViewById(R.id.description), view.findViewById(R.id.budgetDues), view.findViewById(R.id.buttonsLayout),
            view.findViewById(R.id.buttonPlay), view.findViewById(R.id.buttonBack), view.findViewById(R.id.row)
        )
    }
}
