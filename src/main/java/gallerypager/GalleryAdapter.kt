package gallerypager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.bumptech.glide.Glide

/** A picture of the gallery, by its address. */
sealed class GalleryItem(val address: String)

/** A picture given by its path. */
class PathItem(path: String) : GalleryItem(path)

/** A picture given by the gallery's data. */
class SourceItem(content: String) : GalleryItem(content)

/** The gallery's pages, one picture each. */
class GalleryAdapter(fragment: Fragment, private val items: List<GalleryItem>) : FragmentStateAdapter(fragment) {
    override fun getItemCount() = items.size

    override fun createFragment(position: Int) = GalleryPageFragment().apply {
        arguments = Bundle().apply { putString(GalleryPageFragment.ADDRESS, items[position].address) }
    }
}

/** One page: the picture, fitted to the screen. */
class GalleryPageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Glide.with(this).load(requireArguments().getString(ADDRESS)).into(view as ImageView)
    }

    companion object {
        const val ADDRESS = "gallery_address"
    }
}
