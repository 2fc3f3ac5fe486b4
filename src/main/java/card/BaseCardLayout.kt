package card

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import tv.zaltato.android.ui.right.row.RowRecyclerView

/**
 * A card of a form's row (the K3 form of the main version's `RightRowCard`). Closed it is
 * [closeWidth] × [closeHeight]; a tap or the focus opens it to [openWidth] × [openHeight]
 * ([openFraction]), showing its [button]. The button selects the card or drops its selection
 * ([reverseFraction] runs to 0 while selected). Its [CardChild] children draw the card, one
 * [cardWidth] wide, each further one [cardOffset] behind the one before.
 */
abstract class BaseCardLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val dp = resources.displayMetrics.density

    /** What the card shows; each kind of card builds its children from it. */
    abstract var data: Any?

    /** The row's entry of this card. */
    var item: CardItem? = null
        private set

    /** Whether the row runs left to right. */
    var reverse = false
        private set

    open val closeWidth: Int get() = (160 * dp).roundToInt()
    open val closeHeight: Int get() = (96 * dp).roundToInt()
    open val openHeight: Int get() = (168 * dp).roundToInt()
    open val cardWidth: Int get() = (296 * dp).roundToInt()
    val cardOffset = 16 * dp

    var openWidth = 0
        get() = if (field > 0) field else cardWidth

    /** A selected card moves behind the last selected card of the row. */
    var addAfterLast = true

    open val useButton: Boolean get() = true

    var button: CardButton? = null

    private val bounds = RectF()
    var open = false
        private set
    private var openSelected = false
    private var openAnimator: ValueAnimator? = null
    private var reverseAnimator: ValueAnimator? = null

    open var openFraction = 0f
        set(value) {
            if (field == value) return
            val resize = field == 0f || value == 0f
            field = value
            if (resize) sizeChildren()
            update()
        }

    var reverseFraction = 1f
        private set(value) {
            field = value
            update()
        }

    init {
        isFocusable = true
        isClickable = true
        clipChildren = false
        if (useButton) {
            button = CardButton(context).apply {
                visibility = GONE
                setOnClickListener { onButtonClick() }
                addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.START).apply { setMargins((8 * dp).roundToInt(), 0, 0, (8 * dp).roundToInt()) })
            }
        }
        setOnClickListener { setOpen(!open) }
    }

    /** Shows [item] without animation; the adapter calls it. */
    fun bind(item: CardItem, reverse: Boolean) {
        this.item = item
        this.reverse = reverse
        openAnimator?.cancel()
        reverseAnimator?.cancel()
        open = false
        button?.visibility = GONE
        openFraction = 0f
        reverseFraction = if (item.selected) 0f else 1f
        data = item.data
        setButton(false)
    }

    open fun getOpenDuration(isOpen: Boolean): Long = if (isOpen) 280L else 180L

    fun setOpen(open: Boolean) {
        if (this.open == open) return
        this.open = open
        (parent as? RowRecyclerView)?.let { row ->
            if (open) {
                row.openRowCard?.get()?.takeIf { it !== this }?.setOpen(false)
                row.openRowCard = WeakReference(this)
            } else if (row.openRowCard?.get() === this) row.openRowCard = null
        }
        button?.visibility = if (open) VISIBLE else GONE
        openAnimator?.cancel()
        openAnimator = ValueAnimator.ofFloat(openFraction, if (open) 1f else 0f).apply {
            duration = getOpenDuration(open)
            addUpdateListener { openFraction = it.animatedValue as Float }
            start()
        }
    }

    /** Shows the selection on the button; [change] when the selection has just changed. */
    open fun setButton(change: Boolean) {
        button?.setOn(item?.selected == true, change)
    }

    /** Selects the card, or drops its selection. */
    open fun onButtonClick() {
        select(item?.selected != true)
    }

    fun select(selected: Boolean) {
        val item = item ?: return
        if (item.selected == selected) return
        item.selected = selected
        reverseAnimator?.cancel()
        reverseAnimator = ValueAnimator.ofFloat(reverseFraction, if (selected) 0f else 1f).apply {
            duration = getOpenDuration(true)
            addUpdateListener { reverseFraction = it.animatedValue as Float }
            start()
        }
        setButton(true)
        val row = parent as? RecyclerView ?: return
        (row.adapter as? CardAdapter)?.onSelect(this, row)
        (row as? RowRecyclerView)?.onCardSelect?.invoke(this)
    }

    /** Called when the card becomes open and selected ([forward]), and when it stops being so. */
    open fun onOpenAndSelect(forward: Boolean) {}

    /** The row's spacing around this card: the card at the row's edge keeps no outer gap. */
    fun updateDecorator(outRect: Rect, first: Boolean) {
        if (first) {
            if (reverse) outRect.left = 0 else outRect.right = 0
        }
    }

    /** Gives the cards the bounds and state of this layout. */
    fun updateBounds() {
        bounds.set(0f, 0f, closeWidth + (cardWidth - closeWidth) * openFraction,
            closeHeight + (openHeight - closeHeight) * openFraction)
        children.forEach { if (it is CardChild) it.syncWith(bounds, openFraction, reverseFraction) }
    }

    /** Places the cards from the front (the last child) backwards, each [cardOffset] further. */
    fun updateCardsX() {
        var n = 0
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            if (child is CardChild) child.translationX = n++ * cardOffset * openFraction
        }
    }

    private fun sizeChildren() {
        children.forEach {
            if (it is CardChild) {
                it.layoutParams.width = if (openFraction > 0f) cardWidth else closeWidth
                it.layoutParams.height = if (openFraction > 0f) openHeight else closeHeight
            }
        }
    }

    private fun update() {
        updateBounds()
        updateCardsX()
        button?.alpha = openFraction
        val now = openFraction == 1f && reverseFraction == 0f
        if (now != openSelected) {
            openSelected = now
            onOpenAndSelect(now)
        }
        requestLayout()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (gainFocus) {
            setOpen(true)
            button?.requestFocus()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec((closeWidth + (openWidth - closeWidth) * openFraction).roundToInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((closeHeight + (openHeight - closeHeight) * openFraction).roundToInt(), MeasureSpec.EXACTLY)
        )
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is CardChild) child.syncWith(bounds, openFraction, reverseFraction)
    }
}
