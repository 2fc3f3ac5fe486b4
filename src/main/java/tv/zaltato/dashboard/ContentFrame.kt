/*
 * Hosts two rows stacked vertically and inflated from one layout: a main row the user moves
 * through and a second row that shows content loaded for the focused expandable item. Focus
 * changes on the main row update focusPosition, which reports the new item through onMetaChange.
 * Scroll state updates mainScrolling, which drops the second-row load while scrolling and starts
 * one when idle. setItems picks an animation direction and calls load, which submits the list and
 * then reports the chosen item and starts or clears the second-row job. mainRow and secondRow are
 * lateinit and set in onFinishInflate, so every method touching them needs inflation finished
 * first.
 */
package tv.zaltato.dashboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.NO_POSITION
import rowlayout.FocusGravity
import adapter.RowAdapter
import listener.RowFocusListener
import metaitems.CheckMetaItem
import metaitems.ExpandableMetaItem
import metaitems.MetaItem
import metaitems.ToggleMetaItem
import contentrow.AnimationDirection
import contentrow.RowItemAnimator
import contentrow.SecondRowJob
import contentrow.loadSecondRow
import listener.OnEnterCodeListener
import listener.ValueListener
import dashboarddata.LoadMode
import dashboarddata.RowItems
import callbacks.ClearCallback
import tv.zaltato.android.R
import tv.zaltato.module.row.v2.Row
import kotlinx.coroutines.launch

class ContentFrame(context: Context, att: AttributeSet?) : FrameLayout(context, att) {

    /**
     * Subtracted from the height spec in onMeasure; a change triggers a new measure and layout
     * pass.
     */
    var topOffset: Int = 0
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    /**
     * Vertical gap between the rows; a change calls onLayout directly, so the rows are
     * repositioned using their current measured sizes without a new measure pass.
     */
    var rowOffset: Int = 0
        set(value) {
            if (field != value) {
                field = value
                onLayout(false, left, top, right, bottom)
            }
        }

    /**
     * Null when the row has no adapter or one that is not a RowAdapter, and every call through it
     * is then skipped.
     */
    private val mainAdapter get() = mainRow.adapter as? RowAdapter
    lateinit var mainRow: Row

    private val secondAdapter get() = secondRow.adapter as? RowAdapter
    lateinit var secondRow: Row

    var hasParent = false
        private set

    var onMetaChange: OnEnterCodeListener? = null
    var onClick: ValueListener? = null
    var onLongClick: ValueListener? = null

    /**
     * onMetaChange fires only on a real change and only when the index exists in the list; an item
     * that is not a MetaItem is reported as null.
     */
    private var focusPosition: Int = NO_POSITION
        set(value) {
            if (field != value) {
                field = value
                mainAdapter?.currentList?.getOrNull(value)?.also {
                    onMetaChange?.onChange(it as? MetaItem)
                }
            }
        }

    /**
     * Any replacement stops the second row's animation and cancels the previous coroutine; null
     * also hides the second row and empties its list.
     */
    private var secondRowJob: SecondRowJob? = null
        set(value) {
            if (field != value) {
                secondRow.animate().cancel()
                field?.job?.cancel()
                field = value
                if (value === null) {
                    secondRow.alpha = 0f
                    secondAdapter?.submitList(emptyList(), ClearCallback())
                }
            }
        }

    /**
     * Turning true drops the second-row job; turning false starts a job for the focused item if it
     * is expandable, otherwise clears the job.
     */
    private var mainScrolling: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    secondRowJob = null
                } else {
                    // Reads the row's live focus position rather than the cached focusPosition.
                    mainAdapter?.currentList?.getOrNull(getFocusPosition())?.also {
                        when (it) {
                            is ExpandableMetaItem -> startSecondRowJob(it, it.id())
                            else -> secondRowJob = null
                        }
                    }
                }
            }
        }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Both rows share this listener, so dragging or settling in either row marks the frame
            // as scrolling.
            mainScrolling = newState != RecyclerView.SCROLL_STATE_IDLE
        }
    }

    private val focusListener = RowFocusListener { focusPosition = getFocusPosition() }

    private val clickListener = View.OnClickListener { updateFocusedMeta() }

    /**
     * Always reads the item under the main row's focus view, even when the click came from the
     * second row.
     */
    fun updateFocusedMeta() {
        val focusView = mainRow.focusView ?: return
        val meta = mainAdapter?.currentList?.getOrNull(mainRow.getChildAdapterPosition(focusView)) ?: return

        // Only items flagged as checked forward the click
        when (meta) {
            is ToggleMetaItem -> meta.checked
            is CheckMetaItem -> meta.checked
            else -> null
        }?.also {
            // Only a checked value of true forwards the click; false or any other item type does
            // nothing.
            if (it) onClick?.onValue(focusView, meta)
        }
    }

    fun startSecondRowJob(item: ExpandableMetaItem, id: Long) {
        // The second row is cleared unless the running job has the same positive id; with a job id
        // of 7, a call with id 7 keeps the shown items while id 9 clears them.
        if (id <= 0L || secondRowJob?.id != id) {
            (secondRow.adapter as? RowAdapter)?.submitList(emptyList())
        }
        // A null from item.load, or no lifecycle owner, yields a null job, which hides and empties
        // the second row; otherwise the launched coroutine is wrapped with its id.
        secondRowJob = item.load(1000L)?.run {
            val owner = this@ContentFrame.findViewTreeLifecycleOwner() ?: return@run null
            owner.lifecycle.coroutineScope.launch {
                loadSecondRow(this@run, this@ContentFrame)
            }.run { SecondRowJob(id, this) }
        }
    }

    fun getCurrentMeta() = mainAdapter?.currentList?.getOrNull(getFocusPosition()) as? MetaItem

    fun getFocusGravity() = mainRow.focusGravity

    fun getFocusPosition() = mainRow.focusPosition

    fun load(items: RowItems, listener: OnEnterCodeListener?) {
        // The position is read and reset, so a later load of the same RowItems does not scroll
        // again.
        val position = items.position.also { items.position = NO_POSITION }
        // Everything below runs in the commit callback, after the new list has been applied.
        mainAdapter?.submitList(items.items) {
            (mainRow.itemAnimator as? RowItemAnimator)?.direction = items.animationDirection
            val list = items.items
            // With no requested position, the item at the current focus index is kept if it
            // exists, else the first item; a focus index of 5 in a 3-item list gives the first
            // item.
            val item = if (position < 0) {
                list.getOrNull(focusPosition) ?: if (list.isNotEmpty()) list.first() else null
            } else {
                mainRow.scrollToPosition(position)
                list.getOrNull(position)
            }
            onMetaChange?.onChange(item as? MetaItem)
            // When a listener is passed, the second row is left as it is and the item goes to the
            // listener; setItems always passes null.
            if (listener == null) {
                if (!mainScrolling && item is ExpandableMetaItem) {
                    startSecondRowJob(item, item.id())
                } else {
                    secondRowJob = null
                }
            }
            listener?.onChange(item)
        }
    }

    fun setItems(items: RowItems) {
        hasParent = items.isHasParent
        when (items.direction) {
            null -> load(items, null)
            LoadMode.DEFAULT -> load(items.withDirection(AnimationDirection.DEFAULT), null)
            LoadMode.FROM_BOTTOM -> {
                val hasData = secondAdapter?.currentList?.isNotEmpty() == true
                // Slides both rows up by the gap between their tops, so the second row ends where
                // the main row was; with tops 0 and 240 the distance is -240. The rows are then
                // reset and the new list loads from the left.
                if (hasData) {
                    // The main row is disabled for the animation, so the following requestFocus
                    // falls through to the frame itself.
                    mainRow.isEnabled = false
                    requestFocus()
                    val distance = -(secondRow.top - mainRow.top).toFloat()
                    AnimatorSet().apply {
                        play(ObjectAnimator.ofFloat(mainRow, "translationY", distance))
                            .with(ObjectAnimator.ofFloat(secondRow, "translationY", distance))
                        addListener(
                            object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    mainRow.translationY = 0f
                                    secondRow.translationY = 0f
                                    load(items.withDirection(AnimationDirection.FROM_LEFT), null)
                                    mainRow.isEnabled = true
                                }
                            }
                        )
                    }.start()
                } else {
                    load(items.withDirection(AnimationDirection.FROM_BOTTOM), null)
                }
            }
            LoadMode.FROM_LEFT -> {
                load(items.withDirection(AnimationDirection.FROM_LEFT), null)
            }
            LoadMode.FROM_RIGHT -> {
                load(items.withDirection(AnimationDirection.FROM_RIGHT), null)
            }
            LoadMode.FROM_TOP -> {
                load(items.withDirection(AnimationDirection.FROM_TOP), null)
            }
        }
    }


    fun setAdapter(adapter: RowAdapter) {
        adapter.run {
            // Only id, imageManager and networkManager come from the given adapter; a new adapter
            // is built for each row. The !! throws when no lifecycle owner is found in the view
            // tree.
            RowAdapter(id, this@ContentFrame.findViewTreeLifecycleOwner()!!.lifecycle.coroutineScope, imageManager, networkManager)
                .run(mainRow::setAdapter)
            RowAdapter(id, this@ContentFrame.findViewTreeLifecycleOwner()!!.lifecycle.coroutineScope, imageManager, networkManager)
                .run(secondRow::setAdapter)
        }
    }

    fun setFocusGravity(focusGravity: FocusGravity) {
        mainRow.focusGravity = focusGravity
        secondRow.focusGravity = focusGravity
    }

    /**
     * The frame reports the main row's focus, not its own.
     */
    override fun isFocused(): Boolean {
        return mainRow.isFocused
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Lets the frame hold focus while the main row is disabled.
        isFocusable = true

        LayoutInflater.from(context).run {
            mainRow = inflate(R.layout.dashboard_content_row, this@ContentFrame, false) as Row
            mainRow.addOnScrollListener(scrollListener)
            mainRow.setOnFocus(focusListener)
            mainRow.setOnClickListener(clickListener)
            mainRow.itemAnimator = RowItemAnimator()
            addView(mainRow)

            secondRow = inflate(R.layout.dashboard_content_row, this@ContentFrame, false) as Row
            // The second row does not take part in focus; no focus listener is set on it.
            secondRow.isEnabled = false
            secondRow.addOnScrollListener(scrollListener)
            secondRow.setOnClickListener(clickListener)
            secondRow.itemAnimator = RowItemAnimator()
            addView(secondRow)
        }
    }

    /**
     * The given bounds are ignored; both rows sit at the left edge at their measured sizes.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        mainRow.layout(0, 0, 0 + mainRow.measuredWidth, 0 + mainRow.measuredHeight)
        // With a main row height of 200 and rowOffset 40, the second row starts at 240.
        val rowTop = 0 + rowOffset + mainRow.measuredHeight
        secondRow.layout(0, rowTop, 0 + secondRow.measuredWidth, rowTop + secondRow.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The height spec size is used whatever its mode; a size of 1080 with topOffset 120
        // measures 960.
        setMeasuredDimension(measuredWidth, MeasureSpec.getSize(heightMeasureSpec) - topOffset)
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // A disabled main row sends focus to the frame itself instead.
        return if (mainRow.isEnabled) {
            mainRow.requestFocus(direction, previouslyFocusedRect)
        } else {
            super.requestFocus(direction, previouslyFocusedRect)
        }
    }

}
