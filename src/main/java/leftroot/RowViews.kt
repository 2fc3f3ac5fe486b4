package leftroot

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A row of the left root's menu: focusable, its text bold while it is the chosen (or opened) one. */
open class RowView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        isFocusable = true
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        setTypeface(null, if (activated) Typeface.BOLD else Typeface.NORMAL)
    }
}

/** A section's title (lists, genres, tags, the player): opens and closes the section. */
class TitleView(context: Context, attrs: AttributeSet?) : RowView(context, attrs)

/** A list, genre or tag of an open section. */
class ChannelView(context: Context, attrs: AttributeSet?) : RowView(context, attrs)

/** A group of channels (a direction of the full list), shown or hidden as a whole. */
class FolderView(context: Context, attrs: AttributeSet?) : RowView(context, attrs)
