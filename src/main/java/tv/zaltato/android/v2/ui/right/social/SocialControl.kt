/*
 * A base frame for social row controls that sizes itself to 560 by 104 dp and by default never
 * reports focus.
 */
package tv.zaltato.android.v2.ui.right.social

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout

open class SocialControl @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
        ) : FrameLayout(context, attrs, defStyleAttr)
{
    /**
     * Pixels per dp on this display, for example 1.5 at a density of 1.5.
     */
    protected val mDp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            1F, resources.displayMetrics)

    init{
        // At a density of 1.5 this gives 840 by 156 pixels.
        layoutParams = LayoutParams((560 * mDp).toInt(), (104 * mDp).toInt())
    }

    override fun isFocused() = false

    /**
     * Returns false here; it is open so subclasses can respond to focus arriving from a direction.
     */
    open fun setFocus(state: Boolean, direction: Int) = false
}
