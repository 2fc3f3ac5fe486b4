package tv.zaltato.module.row.v2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import filterrows.RowLayoutHelper
import rowlayout.FocusGravity
import rowlayout.RowLayoutInterface

/**
 * The module's row: a RecyclerView whose layout manager (RowLayoutManagerSystem) widens its padding
 * so the first and last items reach the focus position, and scrolls each focused item there.
 */
open class Row @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    /** The padding the layout gave the row. */
    val defaultPadding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)

    /** Adapter position of the child holding focus, or NO_POSITION. */
    val focusPosition: Int
        get() = focusedChild?.let { getChildAdapterPosition(it) } ?: NO_POSITION

    init {
        clipToPadding = false
    }

    fun setPadding(padding: Rect) = setPadding(padding.left, padding.top, padding.right, padding.bottom)

    private var orientation = rowlayout.Orientation.HORIZONTAL
    private var reverse = false
    private var scrollDuration = SCROLL_DURATION

    /** Lays the row out along [orientation], reversed when [reverse], with [padding] when given; the focused item stays centred. */
    fun setup(orientation: rowlayout.Orientation, reverse: Boolean, padding: Rect?) {
        this.orientation = orientation
        this.reverse = reverse
        padding?.let { setPadding(it) }
        setFocusGravity(FocusGravity.CENTER)
    }

    /** Lays the row out along [orientation], reversed when [reverse], with [padding] when given; the focus gravity stays. */
    fun configureLayout(orientation: rowlayout.Orientation, reverse: Boolean, padding: Rect?) {
        this.orientation = orientation
        this.reverse = reverse
        padding?.let { setPadding(it) }
        focusGravity = focusGravity
    }

    /** The focused item's view, or null. */
    val focusView: View? get() = focusedChild

    private var onFocus: listener.RowFocusListener? = null
    private var focusListener: ((View?) -> Unit)? = null

    /** Told when an item of the row takes focus. */
    fun setOnFocus(listener: listener.RowFocusListener?) {
        onFocus = listener
    }

    /** Told the view of each item that takes focus (to follow it with a focus frame). */
    fun setFocusListener(listener: ((View?) -> Unit)?) {
        focusListener = listener
    }

    /** Where the row keeps its focused item; setting it lays the row out anew (RowLayoutManagerSystem). */
    var focusGravity = FocusGravity.CENTER
        @JvmName("changeFocusGravity") set(value) {
            field = value
            layoutManager = RowLayoutManagerSystem(context, scrollDuration, orientation, reverse, value)
        }

    fun setFocusGravity(gravity: FocusGravity) {
        focusGravity = gravity
    }

    /** Lays the row out along [orientation], scrolling over [helper]'s duration when [smooth] (else at once). */
    fun configureScroll(orientation: rowlayout.Orientation, smooth: Boolean, helper: RowLayoutHelper) {
        this.orientation = orientation
        scrollDuration = if (smooth) helper.scrollDuration else 0
        focusGravity = focusGravity
    }

    /** Drawn over the focused item, or nothing when null. */
    var focusDrawable: Drawable? = null
        set(value) {
            field = value
            invalidate()
        }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val focused = focusedChild ?: return
        focusDrawable?.run {
            setBounds(focused.left, focused.top, focused.right, focused.bottom)
            draw(canvas)
        }
    }

    /** An item without a click listener of its own passes its click to the row's listener: with true only while focused; with false it takes focus first. */
    private var clickOnlyFocus = true

    fun setClickOnlyFocus(value: Boolean) {
        clickOnlyFocus = value
    }

    /** Whether items pass their clicks to the row's listener. */
    private var itemIsClickable = true

    fun setItemIsClickable(value: Boolean) {
        itemIsClickable = value
    }

    /** Whether an item shows the pointer's hover (false: its hover events are dropped). */
    private var showHover = true

    fun setShowHover(value: Boolean) {
        showHover = value
    }

    override fun onChildAttachedToWindow(child: View) {
        super.onChildAttachedToWindow(child)
        child.setOnHoverListener { _, _ -> !showHover }
        if (itemIsClickable && hasOnClickListeners() && !child.hasOnClickListeners()) child.setOnClickListener {
            if (!clickOnlyFocus) it.requestFocus()
            if (it.hasFocus()) performClick()
        }
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        if (child != null) (layoutManager as? RowLayoutInterface)?.alignView(child)
        if (child != null) onFocus?.onFocus(child)
        focusListener?.invoke(child)
    }

    companion object {
        /** Milliseconds of a scroll to the focused item. */
        const val SCROLL_DURATION = 300
    }
}
