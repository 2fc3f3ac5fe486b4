package widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import tv.zaltato.android.ui.right.profile.ProfileLayout

/** The profile form's pages, one layout a tab, each tagged with its position; [onPage] once a page is made. */
class TabPagerAdapter(private val items: Array<ProfileLayout.TabItem>, private val onPage: (Int) -> Unit) : PagerAdapter() {
    override fun getCount() = items.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(container.context).inflate(items[position].layout, container, false)
        page.tag = position
        container.addView(page)
        onPage(position)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
