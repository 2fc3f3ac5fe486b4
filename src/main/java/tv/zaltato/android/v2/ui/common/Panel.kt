/*
 * An abstract FrameLayout panel that mirrors UiDriver state (focus, compact mode, selected panel
 * and open fraction) into its own properties. Each setter passes only real changes on to the
 * subclass hooks. On attach it registers as an observer, listens to its parent's layout changes
 * and pulls the driver's current state so it starts in step. On detach it undoes both
 * registrations. Key events reach the view's own handlers only while the panel is selected.
 * Subclasses supply panelPosition, setCompactMode and updatePosition.
 */
package tv.zaltato.android.v2.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.UiDriver.Panels
import tv.zaltato.android.v2.UiDriver.Panels.NONE
import tv.zaltato.android.v2.UiDriverObserver

abstract class Panel : FrameLayout, UiDriverObserver, OnLayoutChangeListener {

    protected open var mSelected: Boolean = false
    /**
     * The setter calls onFocused only when the value flips, so repeated focus notifications with
     * the same result do not re-run the hook.
     */
    open var mFocused: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                onFocused(value)
            }
        }

    private var mCompactMode = true
        set(value) {
            if (field != value) {
                field = value
                setCompactMode(value)
            }
        }

    protected var panel = NONE
    /**
     * Leaving 0 or 1 fires onOpen or onPreClose before the value is stored, and reaching 0 or 1
     * fires onClose or onPostOpen after it. For example, 0 to 0.5 calls onOpen, then 0.5 to 1
     * calls onPostOpen, and a direct jump from 0 to 1 calls both. updatePosition runs on every
     * change.
     */
    protected var uiOpenFraction = 0f
        set(value) {
            if (value != field) {
                if (field == 0f)
                    onOpen()
                if (field == 1f)
                    onPreClose()

                field = value
                if (field == 0f)
                    onClose()
                if (field == 1f)
                    onPostOpen()
                updatePosition()
            }
        }

    abstract val panelPosition: Panels
    open fun onClose() {}
    open fun onOpen() {}
    abstract fun setCompactMode(value: Boolean)
    abstract fun updatePosition()
    open fun onPostOpen() {}
    open fun onPreClose() {}
    protected open fun onFocused(state: Boolean) {}

    override fun onUiOpen(opened: Boolean) = super.onUiOpen(opened)
    override fun onAcceptMinimal(): Boolean = super.onAcceptMinimal()
    override fun onUiMinimalFraction(value: Float, oldFraction: Float) = super.onUiMinimalFraction(value, oldFraction)
    override fun onWorking(value: Boolean) = super.onWorking(value)

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        updatePosition()
    }

    override fun onUiChangeFocus(oldFocus: View?, focus: View?) {
        mFocused = focus == this
    }

    override fun onUiChangeMode(isCompact: Boolean) {
        mCompactMode = isCompact
    }

    override fun onUiPanelChange(panel: Panels) {
        // A panel counts as selected when no panel is chosen or when the chosen one matches its
        // own position. `panel` stays NONE until onAttachedToWindow sets it.
        mSelected = panel == NONE || panel == this.panel
    }

    override fun onUiChangePanelsFraction(animatedFraction: Float) {
        // For unselected panels the fraction is only ever lowered, to 1 - animatedFraction. At
        // animatedFraction 0.3 a fraction of 1 becomes 0.7, and a later 0.2 leaves 0.7 unchanged.
        if (!mSelected && (uiOpenFraction > (1 - animatedFraction))) {
            uiOpenFraction = 1 - animatedFraction
        }
    }

    override fun onUiKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (mSelected)
            if (onKeyDown(keyCode, event))
                return true
        return super.onUiKeyDown(keyCode, event)
    }

    override fun onUiKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (mSelected)
            if (onKeyLongPress(keyCode, event))
                return true
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onUiKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (mSelected)
            if (onKeyUp(keyCode, event))
                return true
        return super.onUiKeyUp(keyCode, event)
    }

    override fun onUiOpenFraction(oldFraction: Float, newValue: Float) {
        // Unselected panels ignore the driver's fraction and keep whatever
        // onUiChangePanelsFraction left them.
        if (mSelected)
            uiOpenFraction = newValue
    }

    /**
     * Guards onSizeChanged, which can fire before attachment has set `panel` and registered the
     * observer.
     */
    protected var attached = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as ViewGroup).addOnLayoutChangeListener(this)
        // `panel` must be set before onUiPanelChange so the selection check compares against this
        // panel's position. Selection must be computed before onUiOpenFraction, because that
        // method only applies the fraction when selected.
        panel = panelPosition
        attached = true
        UiDriver.registerObserver(this)
        onUiChangeMode(UiDriver.getCompactMode())
        onUiPanelChange(UiDriver.getSelectedPanel())
        onUiOpenFraction(UiDriver.getOpenFraction(), UiDriver.getOpenFraction())
        updatePosition()
    }

    override fun onDetachedFromWindow() {
        // Cleared first so size changes during teardown skip updatePosition.
        attached = false
        (parent as ViewGroup).removeOnLayoutChangeListener(this)
        UiDriver.unregisterObserver(this)
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (attached)
            updatePosition()
    }

    //region Constructors

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    //endregion
}
