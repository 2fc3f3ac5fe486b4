package tagviews

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import tv.zaltato.android.R

/** A tag of a filter or a programme: a focusable rounded label. */
class TagView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    private val ownColors = textColors

    init {
        isFocusable = true
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.background_selector_rounded)
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
    }

    /** Shows [name] in [color] (0: the label's own colour). */
    fun bind(name: String, color: Int) {
        text = name
        if (color != 0) setTextColor(color) else setTextColor(ownColors)
    }
}
