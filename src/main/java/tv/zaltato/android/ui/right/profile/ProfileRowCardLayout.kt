/*
 * Card row that is 72dp wide when closed and keeps its height when open. Assigning achievement
 * data rebuilds its content as an AchieveCardView sized to the current open state. Elevation rises
 * slightly whenever the card is not fully closed.
 */
package tv.zaltato.android.ui.right.profile

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.annotation.Keep
import kotlin.math.roundToInt
import profileviews.AchieveCardView
import card.BaseCardLayout
import card.CardChild

@Keep
class ProfileRowCardLayout: BaseCardLayout {

    constructor(context: Context) : super(context) {
        clipChildren = false
    }

    constructor(context: Context, attrs: AttributeSet?) :super(context, attrs) {
        clipChildren = false
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :super(context, attrs, defStyle) {
        clipChildren = false
    }

    /**
     * At density 2.0 this gives 144 px.
     */
    override val closeWidth: Int
        get() = (resources.displayMetrics.density * 72).roundToInt()
    override val openHeight
        get() = closeHeight

    override fun getOpenDuration(isOpen: Boolean) = 300L

    override var openFraction: Float
        get() = super.openFraction
        set(value) {
            // Repeated values are ignored; elevation goes to 0 when reaching closed and to 0.1
            // when leaving it, before the base class applies the value.
            if (openFraction != value) {
                if (value == 0f) {
                    elevation = 0f
                }
                if (openFraction == 0f) {
                    elevation = 0.1f
                }
                super.openFraction = value
            }
        }

    override var data: Any? = null
        set(value) {
            field = value
            // Other data is stored without touching the views.
            if (value is ProfileModel.Achieve) {
                // Walks backwards so removals don't shift indices still to visit, and only
                // CardChild views are removed.
                for (x in childCount - 1 downTo 0) {
                    getChildAt(x).let { if (it is CardChild) removeViewAt(x) }
                }
                AchieveCardView(context).also { lastUi ->
                    val width = if (openFraction > 0) cardWidth else closeWidth
                    val height = if (openFraction > 0) openHeight else closeHeight
                    lastUi.layoutParams = FrameLayout.LayoutParams(width, height)
                    lastUi.setData(value)
                    addView(lastUi, 0)
                }
            }
        }

    override val useButton: Boolean get() = false
}
