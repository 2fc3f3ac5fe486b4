/*
 * Shows the title, tags, description and icon of one MetaItem inside a FrameLayout.
 * onFinishInflate must run before any binding, because it inflates row_meta and looks up the views
 * that the currentItem setter writes to. meta and imageManager must be assigned too, since the
 * setter reads them for tag and URL-icon items. bindItem goes through that setter, which ignores
 * an equal item, cancels any pending description load, and starts a new one in the view tree's
 * lifecycle scope. It swaps the icon with a crossfade only when the icon changes, while
 * contentAlpha fades all direct children together.
 */
package tv.zaltato.catalog_row.meta

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.children
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import images.ImageManager

import kotlin.math.roundToInt

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import metadata.RowMeta

import metaitems.MetaItem
import metaitems.ResourceIcon
import metaitems.TagsMetaItem
import metaitems.UrlIcon

import android.widget.FrameLayout
import metaviews.CrossfadeDrawable

import androidx.appcompat.content.res.AppCompatResources
import com.google.android.material.color.MaterialColors

import tv.zaltato.android.R
import tv.zaltato.common.views.scroll_span.TextViewWithScrollSpan

class RowMetaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    lateinit var title: TextView
    lateinit var description: TextView
    lateinit var tags: TextViewWithScrollSpan

    lateinit var icon: ImageView
    var contentAlpha: Float = 1f
        set(value) {
            if (field != value) {
                field = value
                // Only direct children get the alpha, and only when the value actually changes.
                children.forEach { child -> child.alpha = value }
            }
        }

    lateinit var meta: RowMeta
    lateinit var imageManager: ImageManager
    /**
     * Holds the running description load so that a later bind can cancel it before it writes text
     * for an older item.
     */
    private var currentJob: Job? = null

    private var currentItem: MetaItem? = null
        set(value) {
            if (field == value) return

            currentJob?.cancel()

            title.text = value?.title(context)
            tags.text = when (value) {
                is TagsMetaItem -> value.spannedTags(context, meta)
                else -> value?.spannedTags(context)
            }
            // Cleared first so the previous item's description is not shown while the new one
            // loads. With no lifecycle owner found, no job starts and the description stays empty.
            description.text = ""
            currentJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                description.text = value?.loadDescription(context)
            }

            val icon = value?.icon
            // This still reads the old item, because field is assigned only at the end of the
            // setter.
            val currentIcon = currentItem?.icon

            if (currentIcon != icon) {
                val bitmapIcon: Drawable? = when (icon) {
                    is UrlIcon -> {
                        imageManager.load(icon.url)
                    }
                    is ResourceIcon -> {
                        AppCompatResources.getDrawable(context, icon.resId)!!.mutate()
                    }
                    else -> {
                        null
                    }
                }
                // Example with a layout height of 40: a UrlIcon gets width 80, a ResourceIcon with
                // scale 1.5 gets 60, and null gets 0, so the icon takes no width.
                val iconSize = when (icon) {
                    is UrlIcon -> {
                        this.icon.layoutParams.height * 2
                    }
                    is ResourceIcon -> {
                        (this.icon.layoutParams.height * icon.scale).roundToInt()
                    }
                    null -> {
                        0
                    }
                }

                if (this.icon.layoutParams.width != iconSize) {
                    this.icon.layoutParams.width = iconSize
                    this.icon.requestLayout()
                }

                // When the current drawable is already a CrossfadeDrawable, its from drawable is
                // passed on instead of nesting one crossfade inside another.
                val previous = this.icon.drawable
                this.icon.setImageDrawable(
                    CrossfadeDrawable(
                        if (previous is CrossfadeDrawable) previous.from else previous, bitmapIcon
                    )
                )
            }

            field = value
        }

    fun bindItem(item: MetaItem?) {
        this.currentItem = item
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        inflate(context, R.layout.row_meta, this)

        title = findViewById(R.id.meta_title)
        description = findViewById(R.id.meta_description)
        tags = findViewById(R.id.meta_tags)
        icon = findViewById(R.id.meta_icon)
        // Tints the icon with the colorMain theme attribute, where SRC_ATOP keeps the icon's own
        // alpha shape, and falls back to color 0 if the attribute cannot be resolved.
        icon.colorFilter =
            PorterDuffColorFilter(MaterialColors.getColor(context, R.attr.colorMain, 0), PorterDuff.Mode.SRC_ATOP)

        // A background already set, for example from XML, is kept; the theme background is only a
        // default.
        if (background == null) {
            setBackgroundColor(MaterialColors.getColor(context, R.attr.themeBg900, 0))
        }
    }
}
