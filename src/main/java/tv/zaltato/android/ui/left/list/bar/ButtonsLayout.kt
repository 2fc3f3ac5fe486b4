/*
 * A bar of five action buttons over a channel list: two sort toggles for the normal list, edit and
 * clear buttons for a custom list, and a next button on the right. While attached, the layout
 * observes Playlist, and list or filter changes set customListMode. That mode drives a
 * ValueAnimator that cross-fades the sort pair against the edit/clear pair through modeFraction.
 * onMeasure gives every child an exact size. layoutButtons places them on one row, so each pair
 * occupies the same slots. Clicks run in a main-thread coroutine that updates button state and
 * then Playlist.sortIndex or the custom list name.
 */
package tv.zaltato.android.ui.left.list.bar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import editor.EditListDialog
import appcore.FavoriteTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.zaltato.android.R
import tv.zaltato.android.internal.Playlist
import widget.CardActionButton
import kotlin.math.roundToInt

class ButtonsLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    Playlist.PlaylistListener, View.OnClickListener {
    /**
     * Assigning the current value does nothing; otherwise nextButton.on is set to the opposite of
     * the new value.
     */
    var next = false
        set(value) {
            if (field != value) {
                field = value
                nextButton.on = !value
            }
        }
    /**
     * Invoked from onClick when nextButton is pressed; null means the press does nothing.
     */
    var onNext: (() -> Unit)? = null

    /**
     * 8 dp in pixels: at density 2.0 this is 16 px. onMeasure uses this field, while layoutButtons
     * and the edit dialog compute the same value locally.
     */
    val margin = (resources.displayMetrics.density * 8).roundToInt()

    /**
     * Only the exact value 1f counts as mini: arriving at 1f hides nextButton and leaving 1f shows
     * it again. Every other value is simply forwarded to the five buttons, and onMeasure checks
     * for 1f to split the width into two equal halves.
     */
    var miniFraction = 0f
        set(value) {
            if (field != value) {
                if (value == 1f) {
                    nextButton.visibility = View.GONE
                }
                if (field == 1f) {
                    nextButton.visibility = View.VISIBLE
                }
                topButton.setMiniFraction(value)
                trendButton.setMiniFraction(value)
                editButton.setMiniFraction(value)
                clearButton.setMiniFraction(value)
                nextButton.setMiniFraction(value)
                field = value
            }
        }
    val editButton: CardActionButton
    val topButton: CardActionButton
    val trendButton: CardActionButton
    val clearButton: CardActionButton
    val nextButton: CardActionButton


    /**
     * Each animation frame writes the animated value into modeFraction; the start and end values
     * are supplied by the customListMode setter.
     */
    private val modeAnimator = ValueAnimator().apply {
        addUpdateListener { modeFraction = it.animatedValue as Float }
    }

    /**
     * Starts from the Playlist state at construction. A change first cancels any running animation
     * so it cannot keep overwriting modeFraction. When attached, the setter animates from the
     * current fraction to 1 (custom lists) or 0; when detached, it jumps straight to the target.
     */
    private var customListMode = Playlist.customListsActive > 0
        set(value) {
            if (field != value) {
                field = value
                modeAnimator.cancel()
                val newMode = if (field) 1.0f else 0.0f
                if (isAttachedToWindow) {
                    if (newMode != modeFraction) {
                        modeAnimator.setFloatValues(modeFraction, newMode)
                        modeAnimator.start()
                    }
                } else {
                    modeFraction = newMode
                }
            }
        }
    /**
     * 0 shows only the sort pair, 1 only the edit/clear pair, and values in between show all four.
     * Alpha follows the fraction: at 0.25, edit/clear are at 0.25 and top/trend at 0.75. Leaving
     * an end restores the pair hidden there, and reaching an end hides the faded-out pair with
     * GONE. The 0.5 start matches neither end, so the first assignment in onAttachedToWindow
     * always takes effect.
     */
    private var modeFraction = 0.5f
        set(value) {
            if (field != value) {
                editButton.alpha = value
                clearButton.alpha = value
                trendButton.alpha = (1.0f - value)
                topButton.alpha = (1.0f - value)
                if (field == 0f) {
                    editButton.visibility = View.VISIBLE
                    clearButton.visibility = View.VISIBLE
                } else if (field == 1f) {
                    topButton.visibility = View.VISIBLE
                    trendButton.visibility = View.VISIBLE
                }
                if (value == 0f) {
                    editButton.visibility = View.GONE
                    clearButton.visibility = View.GONE
                } else if (value == 1f) {
                    topButton.visibility = View.GONE
                    trendButton.visibility = View.GONE
                }
                field = value
            }
        }

    /**
     * Children are added in the order edit, top, trend, clear, next; focusSearch walks this order.
     * This layout is the click listener for every button.
     */
    init {
        editButton = CardActionButton(this.context).apply {
            gravity = 0
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_baseline_edit)
            contentDescription = "Button Edit"
            this@ButtonsLayout.addView(this)
            setOnClickListener(this@ButtonsLayout)
        }
        topButton = CardActionButton(this.context).apply {
            val title = resources.getString(R.string.channel_list_btn_sort_top)
            setText(title)
            // Playlist.sort 0 marks top as on and 1 marks trend; any other value leaves both off.
            on = Playlist.sort == 0
            drawable = ContextCompat.getDrawable(context, R.drawable.sort_white)
            contentDescription = "Button Top"
            this@ButtonsLayout.addView(this)
            setOnClickListener(this@ButtonsLayout)
        }
        trendButton = CardActionButton(this.context).apply {
            val title = resources.getString(R.string.channel_list_btn_sort_trend)
            setText(title)
            on = Playlist.sort == 1
            drawable = ContextCompat.getDrawable(context, R.drawable.trending_up_white)
            contentDescription = "Button Trend"
            this@ButtonsLayout.addView(this)
            setOnClickListener(this@ButtonsLayout)
        }
        clearButton = CardActionButton(this.context).apply {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_baseline_clear_all)
            contentDescription = "Button Clear"
            this@ButtonsLayout.addView(this)
            setOnClickListener(this@ButtonsLayout)
        }
        nextButton = CardActionButton(this.context).apply {
            val title = resources.getString(R.string.channel_list_btn_next)
            setText(title)
            gravity = 0
            iconGravity = Gravity.END
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_baseline_arrow_forward)
            contentDescription = "Button Next"
            this@ButtonsLayout.addView(this)
            setOnClickListener(this@ButtonsLayout)
        }
    }

    override fun onChannelsChanged() {

    }

    override fun onError(message: String) {

    }

    /**
     * Re-derives the mode from Playlist.customListsActive and relabels the edit button with the
     * current list name, or "/Err" when customLists is null.
     */
    override fun onFilterChanged() {
        customListMode = Playlist.customListsActive > 0
        if (customListMode) {
            editButton.setText(Playlist.customLists?.currentName() ?: "/Err")
        }
    }

    /**
     * Same handling as onFilterChanged, so a rebuilt list also switches the mode and refreshes the
     * label.
     */
    override fun onListRebuilt() {
        customListMode = Playlist.customListsActive > 0
        if (customListMode) {
            editButton.setText(Playlist.customLists?.currentName() ?: "/Err")
        }
    }

    override fun onFavoriteChanged(type: FavoriteTarget.FavoriteType) {
    }

    override fun onActiveChanged() {

    }

    /**
     * Registers first, then syncs. modeFraction is set to the target before customListMode, so the
     * customListMode setter finds the fraction already in place and never starts the animator on
     * attach.
     */
    override fun onAttachedToWindow() {
        Playlist.registerObserver(this)
        if (Playlist.customListsActive > 0) {
            editButton.setText(Playlist.customLists?.currentName() ?: "/Err")
            modeFraction = 1f
            customListMode = true
        } else {
            modeFraction = 0f
            customListMode = false
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // Pairs with registerObserver in onAttachedToWindow.
        Playlist.unregisterObserver(this)
        super.onDetachedFromWindow()
    }

    /**
     * Children are placed from the given bounds; setClipBounds calls the same routine with the
     * clip rectangle.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        layoutButtons(left, top, right, bottom)
    }

    /**
     * All buttons share the top edge top + margin. nextButton is right-aligned against
     * measuredWidth, edit and top start at left + margin, and clear and trend follow their partner
     * plus one margin. For example, with margin 16, left 0 and an edit currentWidth of 440, clear
     * starts at 472. GONE buttons are skipped.
     */
    fun layoutButtons(left: Int, top: Int, right: Int, bottom: Int) {
        val margin = (resources.displayMetrics.density * 8).roundToInt()
        val xl = left + margin
        val yl = top + margin
        if (nextButton.visibility != View.GONE) {
            nextButton.layout(
                measuredWidth - margin - nextButton.measuredWidth,
                yl,
                measuredWidth - margin,
                yl + nextButton.measuredHeight
            )
        }
        if (editButton.visibility != View.GONE) {
            editButton.layout(
                xl,
                yl,
                xl + editButton.currentWidth,
                yl + editButton.measuredHeight
            )
        }
        if (clearButton.visibility != View.GONE) {
            // Height comes from editButton.measuredHeight; onMeasure gives all buttons the same
            // height spec.
            clearButton.layout(
                xl + editButton.currentWidth + margin,
                yl,
                xl + editButton.currentWidth + margin + clearButton.currentWidth,
                yl + editButton.measuredHeight
            )
        }
        if (topButton.visibility != View.GONE) {
            topButton.layout(
                xl,
                yl,
                xl + topButton.currentWidth,
                yl + topButton.measuredHeight
            )
        }
        if (trendButton.visibility != View.GONE) {
            trendButton.layout(
                xl + topButton.currentWidth + margin,
                yl,
                xl + topButton.currentWidth + margin + trendButton.currentWidth,
                yl + trendButton.measuredHeight
            )
        }
    }

    // Horizontal focus moves to the nearest visible, focusable sibling button
    override fun focusSearch(focused: View?, direction: Int): View? {
        // When the focused view is not a direct child, index stays -1: RIGHT then scans from the
        // first child, and LEFT finds nothing and falls through to super.
        if (focused != null && (direction == FOCUS_LEFT || direction == FOCUS_RIGHT)) {
            var index = -1
            for (i in 0 until childCount) {
                val c = getChildAt(i)
                if (c == focused) {
                    index = i
                }
            }
            // Example in normal mode: moving right from trend skips the GONE clear button and
            // lands on next.
            if (direction == FOCUS_RIGHT) {
                for (i in index + 1 until childCount) {
                    val c = getChildAt(i)
                    if (c.visibility == View.VISIBLE && c.isFocusable) {
                        return c
                    }
                }
            }
            if (direction == FOCUS_LEFT) {
                for (i in index - 1 downTo 0) {
                    val c = getChildAt(i)
                    if (c.visibility == View.VISIBLE && c.isFocusable) {
                        return c
                    }
                }
            }
        }
        // Vertical moves and horizontal moves with no visible focusable child in that direction
        // use the default search.
        return super.focusSearch(focused, direction)
    }

    override fun onClick(v: View?) {
        // A new Main-dispatcher scope per click lets delay suspend without blocking the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            if (v == nextButton) {
                onNext?.invoke()
            } else if (v == topButton) {
                // Pressing an off sort button turns it on and its partner off, then sets sortIndex
                // 250 ms later. Pressing an on button turns it off and sets sortIndex to -1. The
                // button state therefore changes before the playlist is re-sorted.
                if (!topButton.on) {
                    topButton.on = true
                    trendButton.on = false
                    delay(250)
                    Playlist.sortIndex = 0
                } else {
                    topButton.on = false
                    delay(250)
                    Playlist.sortIndex = -1
                }
            } else if (v == trendButton) {
                if (!trendButton.on) {
                    trendButton.on = true
                    topButton.on = false
                    delay(250)
                    Playlist.sortIndex = 1
                } else {
                    trendButton.on = false
                    delay(250)
                    Playlist.sortIndex = -1
                }
            } else if (v == clearButton) {
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.channel_list__dialog_clear_list_title))
                        .setMessage(
                            context.getString(
                                R.string.channel_list__dialog_clear_list_message,
                                "${Playlist.customLists?.currentName() ?: "Err"}".replace(" ", "\u00A0")
                            )
                        )
                        .setPositiveButton(
                            context.getString(R.string.channel_list__dialog_clear_list_positive)
                        ) { _, _ ->
                        }
                builder.setNegativeButton(
                    context.getString(R.string.cancel)
                ) { _, _ ->
                }
                builder.create().show()
            } else if (v == editButton) {
                // Only opens when a custom list exists. The dialog is added to the
                // great-grandparent view group rather than to this layout.
                if (Playlist.customLists != null) {
                    val edListTitle = EditListDialog(context).apply {
                        val loc = IntArray(2)
                        val margin = (resources.displayMetrics.density * 8).roundToInt()
                        this@ButtonsLayout.getLocationOnScreen(loc)
                        // The field spans this layout's width minus two margins at the edit
                        // button's height. It is shifted right by this layout's on-screen x
                        // position; for example, a width of 600 with margin 16 gives 568 px.
                        edit.layoutParams = FrameLayout.LayoutParams(
                            this@ButtonsLayout.width - margin * 2,
                            editButton.height
                        ).apply {
                            setMargins(
                                loc[0] + margin,
                                margin,
                                margin,
                                margin,
                            )
                        }
                        anchor = editButton
                        setText(Playlist.customLists!!.currentName())
                        // Renames only when the entered text is non-empty and differs from the
                        // current name. The renamed item is the one whose id equals the list's id,
                        // and the button label is updated even if no such item is found.
                        onClose = {
                            if (Playlist.customLists != null) {
                                if ((Playlist.customLists!!.currentName() != it && it.isNotEmpty())) {
                                    val cl = Playlist.customLists!!
                                    cl.items.find { i ->
                                        i.id == cl.id
                                    }?.let { item ->
                                        item.name = it
                                    }
                                    editButton.setText(it)
                                }
                            }
                        }
                    }
                    (parent.parent.parent as ViewGroup).addView(edListTitle)
                }
            }
        }
    }



    /**
     * Spec sizes are used whatever the mode, and every child gets height boxHeight - 2*margin.
     * Example with box 900x120 and margin 16: next is 300 wide and 88 high, edit 900-120-40-300 =
     * 440, clear 120-24 = 96, and top/trend 300 each. In mini mode the four non-next buttons are
     * each (900-48)/2 = 426 wide.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val boxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val boxHeight = MeasureSpec.getSize(heightMeasureSpec)

        var canvasRectHeight = boxHeight
        val widthHeadView = (boxWidth / 3).toFloat()
        nextButton.measure(
            MeasureSpec.makeMeasureSpec(
                (widthHeadView - margin * 0.0f).roundToInt(),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                canvasRectHeight - 2 * margin,
                MeasureSpec.EXACTLY
            ),
        )
        editButton.measure(
            MeasureSpec.makeMeasureSpec(
                if (miniFraction == 1f) {
                    (boxWidth - margin * 3).div(2)
                } else {
                    (boxWidth - canvasRectHeight - margin * (2.0f + 0.5f) - nextButton.measuredWidth).roundToInt()
                },
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                canvasRectHeight - 2 * margin,
                MeasureSpec.EXACTLY
            ),
        )
        clearButton.measure(
            MeasureSpec.makeMeasureSpec(
                if (miniFraction == 1f) {
                    (boxWidth - margin * 3).div(2)
                } else {
                    (canvasRectHeight - margin * 1.5f).roundToInt()
                },
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                canvasRectHeight - 2 * margin,
                MeasureSpec.EXACTLY
            ),
        )
        topButton.measure(
            MeasureSpec.makeMeasureSpec(
                if (miniFraction == 1f) {
                    (boxWidth - margin * 3).div(2)
                } else {
                    (widthHeadView - margin * 0.0f).roundToInt()
                },
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                canvasRectHeight - 2 * margin,
                MeasureSpec.EXACTLY
            ),
        )
        trendButton.measure(
            MeasureSpec.makeMeasureSpec(
                if (miniFraction == 1f) {
                    (boxWidth - margin * 3).div(2)
                } else {
                    (widthHeadView - margin * 0.0f).roundToInt()
                },
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                canvasRectHeight - 2 * margin,
                MeasureSpec.EXACTLY
            ),
        )
        setMeasuredDimension(
            boxWidth,
            boxHeight
        )
    }

    /**
     * A non-null clip re-lays out the children within the clip rectangle before it is applied, so
     * the buttons track a changing clip; a null clip only clears it.
     */
    override fun setClipBounds(clipBounds: Rect?) {
        clipBounds?.let {
            layoutButtons(
                it.left,
                it.top,
                it.right,
                it.bottom
            )
        }
        super.setClipBounds(clipBounds)
    }
}
