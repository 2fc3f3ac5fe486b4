/*
 * Panel at the top of the screen that slides down when the UI driver selects the TOP panel. mShow
 * animates mShowFraction from its current value towards 1 or 0. Each frame moves the panel and
 * fades the quick view, and the frames where the fraction leaves or reaches 0 add or remove the
 * TopRecyclerView. Keys go to the recycler only while shown.
 */
package tv.zaltato.android.v2.ui.top

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import tv.zaltato.android.R
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.ui.common.Panel

class Top @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): Panel(context, attrs, defStyleAttr) {

    private var mShow = false
        set(value) {
            if (field != value) {
                field = value
                // Cancelling first and starting from the current fraction lets a reversal
                // mid-slide continue smoothly instead of jumping.
                mShowAnimator.run {
                    cancel()
                    setFloatValues(mShowFraction, if (value) 1f else 0f)
                    start()
                }
            }
        }
    private val mTopRecycler = TopRecyclerView(context)
    /**
     * 0 is hidden and 1 is fully shown. The recycler is in the view tree only while the fraction
     * is above 0.
     */
    private var mShowFraction: Float = 0f
        set(value) {
            if (field != value) {
                if (field == 0f)
                    addView(mTopRecycler)
                field = value
                if (value == 0f)
                    removeView(mTopRecycler)
                updatePosition()
            }
        }
    private var mShowAnimator: ValueAnimator
    private var mTopQuick: TopQuickView? = null

    init {
        mShowAnimator = ValueAnimator().apply {
            addUpdateListener {
                mShowFraction = it.animatedValue as Float
            }
        }
    }

    override fun onUiPanelChange(value: UiDriver.Panels) {
        super.onUiPanelChange(value)
        mShow = value == panel
    }

    override val panelPosition get() = UiDriver.Panels.TOP

    override fun updatePosition() {
        val panelH = mTopQuick?.height ?: 0
        val _1m = 1 - mShowFraction
        // With height 300, a quick view 60 tall, uiOpenFraction 1 and fraction 0, y is -240, so
        // only a 60 px strip shows. At fraction 1, y is 0 and the quick view is fully transparent.
        y = -height * _1m + panelH * uiOpenFraction * _1m
        mTopQuick?.alpha = _1m
        // Shifts the recycler up by the quick view's height while hidden, and by 0 once fully
        // shown.
        mTopRecycler.translationY = -panelH * _1m
    }

    override fun onAttachedToWindow() {
        mTopQuick = findViewById(R.id.topQuick)
        // Looked up on attach and told the current open state, so it starts out matching the UI.
        mTopQuick?.onShow(uiOpenFraction > 0)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        mTopQuick?.onShow(false)
        mTopQuick = null
        super.onDetachedFromWindow()
    }

    override fun onOpen() {
        mTopQuick?.onShow(true)
    }

    override fun onClose() {
        mTopQuick?.onShow(false)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (mShow)
            mTopRecycler.onKeyDown(keyCode, event)
        else super.onKeyDown(keyCode, event)
    }

    override fun onFocused(state: Boolean) {
        mTopRecycler.onFocused(state)
    }

    /**
     * Compact mode does not change this panel.
     */
    override fun setCompactMode(value: Boolean) {}

}
