/*
 * Shows the channels as a vertical RecyclerView and draws a movable focus frame over the focused
 * row. While attached, it collects several AppState flows (channel list, active channel, time,
 * "next") and rebinds rows with payloads when they change. Each change of focus, or of the active
 * channel, ends in scrollToItem, which scrolls the list and moves the frame together. A shared
 * time and offset are pushed to PositionListeners, and horizontal drags are passed on through
 * OnTouch. The Java-facing members further down act on the same adapter and frame.
 */
package tv.zaltato.android.ui.left.list

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnPreDraw
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import focus.FocusHighlightDrawable
import channellist.ChannelListAdapter
import channellist.ChannelListScrollCallback
import channellist.FocusUpdateListener
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import timeline.FocusableItemView
import timeline.ScrollHelper
import timeline.animateScrollTo
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.internal.Playlist
import tv.zaltato.android.ui.epg.EpgInfoLayout
import tv.zaltato.android.util.AppState

class ChannelList(
    context: Context, attrs: AttributeSet?,
) : RecyclerView(context, attrs), ViewTreeObserver.OnGlobalFocusChangeListener {

    /**
     * Each listener gets every later change of offset or time, and addPositionListener also gives
     * it the current values at once.
     */
    private val positionListeners = mutableListOf<PositionListener>()
    var directionChangeListener: DirectionChangeListener? = null

    private val focusHighlight = FocusHighlightDrawable(context)

    /**
     * Uses the main dispatcher, so collectors may touch views; onDetachedFromWindow cancels only
     * its children.
     */
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)

    private val scrollHelper = ScrollHelper(ChannelListScrollCallback(this))

    /**
     * Time of the last scrollToItem call, in ms, used to skip the animation when calls come less
     * than 100 ms apart.
     */
    private var lastScrollTime: Long = 0

    /**
     * True while a key-down event is a repeat, meaning the key is held; focusSearch reads it.
     */
    var keyRepeating = false

    var dataAdapter = ChannelListAdapter()

    var epgInfo: EpgInfoLayout? = null

    /** The frame over the focused row: its [FocusHighlightDrawable.rect], and whether it shows. */
    val selector get() = focusHighlight
    val focusState get() = focusHighlight

    /**
     * With animate false, the frame jumps straight to shown or hidden instead of going through its
     * transition.
     */
    fun updateFocus(focused: Boolean, animate: Boolean) {
        focusHighlight.showFocus(focused)
        if (!animate) focusHighlight.jumpToCurrentState()
    }

    init {
        isNestedScrollingEnabled = true
        // The frame's invalidateSelf now redraws this view; verifyDrawable accepts the frame for
        // the same reason.
        focusHighlight.callback = this

        layoutParams = LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT)

        setAdapter(dataAdapter)
        // The 200 px of extra layout space keeps rows just outside the viewport laid out, so
        // nearby view holders can be found.
        layoutManager = object : LinearLayoutManager(context, VERTICAL, false) {
            override fun getExtraLayoutSpace(state: RecyclerView.State?): Int {
                return 200
            }
        }

        // The list starts invisible; the first list that arrives fades it in.
        alpha = 0f
    }

    override fun getAdapter(): ChannelListAdapter = super.getAdapter() as ChannelListAdapter

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val action = event?.action
        if (action == KeyEvent.ACTION_UP) {
            keyRepeating = false
        } else if (action == KeyEvent.ACTION_DOWN) {
            // The first down event has repeatCount 0; later auto-repeats have 1 or more, which
            // marks the key as held.
            keyRepeating = (event?.repeatCount ?: 0) > 0
        }
        return super.dispatchKeyEvent(event)
    }

    // While a key is held down, focus may only move to layouts or focusable items
    override fun focusSearch(focused: View?, direction: Int): View? {
        return super.focusSearch(focused, direction).let {
            if (it is ConstraintLayout || it is FocusableItemView || !keyRepeating) {
                it
            } else {
                null
            }
        }
    }

    override fun draw(c: Canvas) {
        super.draw(c)
        // Drawn after super.draw, so the frame sits on top of the rows.
        focusHighlight.draw(c)
    }

    internal var offset: Float = 0f
        set(y) {
            // Listeners are told only about real changes; setting the same value does nothing.
            if (field != y) {
                field = y
                positionListeners.forEach { it.onOffsetChanged(y) }
            }
        }

    /**
     * Starts from the current AppState time; the setter tells listeners only when the value
     * changes.
     */
    private var currentTime = AppState.time.value
        set(value) {
            if (field != value) {
                field = value
                positionListeners.forEach { it.onTimeChanged(value) }
            }
        }

    fun addPositionListener(listener: PositionListener) {
        positionListeners += listener
        listener.onOffsetChanged(offset)
        listener.onTimeChanged(currentTime)
    }

    /**
     * Clamps the time to now on the wrong side of the mode and returns false when it clamped. In
     * live mode, shifting by -60000 from now gives a value below now, so time stays at now and the
     * call returns false. In archive mode, any shift past now clamps the same way.
     */
    fun shiftTime(amount: Long): Boolean {
        scrollHelper.cancel()
        val newValue = currentTime + amount
        val now = System.currentTimeMillis()
        return if (!AppState.archiveMode.value) {
            if (newValue < now) {
                currentTime = now
                false
            } else {
                currentTime = newValue
                true
            }
        } else {
            if (newValue > now) {
                currentTime = now
                false
            } else {
                currentTime = newValue
                true
            }
        }
    }

    /**
     * If activeId matches no channel, row 0 is used. The view holder exists only after the next
     * layout, so the scroll and focus wait for the pre-draw; if the row still has no view, nothing
     * more happens.
     */
    fun scrollToSelectedChannel(
        focus: Boolean,
        smooth: Boolean,
    ) {
        val adapter = this.adapter
        val position = adapter.channels.find { it.channel.id == adapter.activeId }
        val itemIndex = position?.let { adapter.channels.indexOf(it) } ?: 0
        scrollToPosition(itemIndex)
        doOnPreDraw {
            findViewHolderForAdapterPosition(itemIndex)?.itemView?.let { v ->
                scrollToItem(itemIndex, v, smooth)
                if (focus) {
                    v.requestFocus()
                }
            }
        }
    }

    fun setNext(value: Boolean) {
        AppState.next.value = value
    }

    /**
     * Scrolls so the row sits at a position spread evenly over the scroll range, then moves the
     * frame to the row's new top. decorate is true only when smooth is asked for and more than 100
     * ms have passed since the last call, so fast key repeats jump instead of animating.
     */
    fun scrollToItem(
        index: Int,
        view: View,
        smooth: Boolean,
    ) {
        val now = System.currentTimeMillis()
        val smoothAnimationDuration = 150
        val decorate = smooth && now - lastScrollTime > 100
        lastScrollTime = now
        stopScroll()
        val scrollRange = computeVerticalScrollRange() - computeVerticalScrollExtent()
        val top: Int
        val scrollOffset: Int
        if (scrollRange > 0) {
            when {
                // The first two rows scroll the list fully to the top; a NO_POSITION index of -1
                // also takes this branch.
                index < 2 -> {
                    scrollOffset = -computeVerticalScrollOffset()
                    top = view.top - scrollOffset
                }

                // The last two rows scroll the list fully to the end.
                index >= (adapter.itemCount - 2) -> {
                    scrollOffset = scrollRange - computeVerticalScrollOffset()
                    top = view.top - scrollOffset
                }

                else -> {
                    // Spread the scroll range evenly over the items between the first two and the last two
                    val middleItems = adapter.itemCount - 3
                    if (middleItems <= 0) {
                        scrollOffset = 0
                        top = view.top
                    } else {
                        // With 10 items, a range of 900 and index 4, middleItems is 7 and the
                        // estimate is round(900 / 7 * 3) = 386. At a current offset of 300 the
                        // list scrolls by 86, and top becomes view.top - 86.
                        val offsetEstimate = ((scrollRange.toFloat() / middleItems) * (index - 1)).roundToInt()
                        scrollOffset = offsetEstimate - computeVerticalScrollOffset()
                        top = view.top - scrollOffset
                    }
                }
            }
        } else {
            scrollOffset = 0
            top = view.top
        }

        // The smooth scroll runs only when the frame is shown or in touch mode; otherwise the list
        // jumps by the same amount.
        if (decorate && (focusHighlight.focusShown || isInTouchMode)) {
            smoothScrollBy(0, scrollOffset, LinearInterpolator(), smoothAnimationDuration)
        } else {
            scrollBy(0, scrollOffset)
        }
        val height = view.height
        // Any running frame animation stops first, so two animators never fight over rect.
        focusHighlight.animator?.cancel()
        if (decorate) {
            // The frame's top moves from where it is now to the target; FocusUpdateListener is
            // given the row height.
            val animator = ValueAnimator.ofFloat(focusHighlight.rect.top, top.toFloat())
            animator.addUpdateListener(FocusUpdateListener(focusHighlight, height))
            animator.duration = smoothAnimationDuration.toLong()
            animator.start()
            focusHighlight.animator = animator
        } else {
            focusHighlight.animator = null
            focusHighlight.rect.top = top.toFloat()
            focusHighlight.rect.bottom = (focusHighlight.rect.top + height).toFloat()
        }
        focusHighlight.invalidateSelf()
    }

    override fun jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState()
        focusHighlight.jumpToCurrentState()
    }

    /**
     * Four collectors start on every attach: channel list, active channel, time and "next".
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalFocusChangeListener(this)

        coroutineScope.launch {
            AppState.updateEpgMode(Epg.epgMode)
            AppState.channels.collect {
                // When only the custom order changed, the rows are swapped in place; any other new
                // list fades out, swaps and fades back in.
                if (AppState.customOrder != adapter.customOrder) {
                    adapter.apply {
                        customOrder = AppState.customOrder
                        channels = it
                        notifyDataSetChanged()
                    }
                } else {
                    animate().cancel()
                    alpha = 0f
                    adapter.apply {
                        customOrder = AppState.customOrder
                        channels = it
                        notifyDataSetChanged()
                    }
                    animate().setStartDelay(0).alpha(1f).start()
                }
                scrollToSelectedChannel(false, false)
            }
        }

        coroutineScope.launch {
            AppState.activeChannelId.collect { newActiveId ->
                val oldActiveId = adapter.activeId
                // Both the old and the new active rows are rebound with the "active" payload, so
                // only that part of each row updates.
                adapter.channels.find { it.channel.id == oldActiveId }?.let {
                    adapter.notifyItemChanged(adapter.channels.indexOf(it), "active")
                }

                adapter.activeId = newActiveId
                adapter.channels.find { it.channel.id == adapter.activeId }?.let {
                    adapter.notifyItemChanged(adapter.channels.indexOf(it), "active")
                }
                scrollToSelectedChannel(false, true)
            }
        }

        coroutineScope.launch {
            AppState.time.collect {
                if (currentTime != it) {
                    val from = currentTime
                    // A newer time cancels the running scroll animation before starting one from
                    // currentTime toward the new value; the job is stored in scrollHelper.job so
                    // the next change can cancel it.
                    scrollHelper.job?.cancel()
                    scrollHelper.job = CoroutineScope(Dispatchers.Main).launch {
                        animateScrollTo(from, scrollHelper, it)
                    }
                }
            }
        }

        coroutineScope.launch {
            AppState.next.collect {
                // Every row is rebound with the "next" payload, but only when the value really
                // differs.
                if (adapter.next != it) {
                    adapter.next = it
                    adapter.notifyItemRangeChanged(0, adapter.itemCount, "next")
                }
            }
        }
    }

    /**
     * Cancels the scope's children rather than its Job, so the next attach can launch collectors
     * in the same scope again.
     */
    override fun onDetachedFromWindow() {
        scrollHelper.cancel()
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        super.onDetachedFromWindow()
        // The scope's collectors are cancelled after detach, so they stop touching views that are no
        // longer attached.
        coroutineScope.coroutineContext.cancelChildren()
    }

    /**
     * Any focus change stops a running time scroll. The frame shows only when focus lands inside
     * one of this list's rows outside touch mode; the row is found by its RecyclerView layout
     * params. If the walk ends before reaching this list, the focus lies elsewhere and the frame
     * hides.
     */
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        scrollHelper.cancel()
        if (!isInTouchMode) {
            var parent = newFocus?.parent
            var item = newFocus?.takeIf { it.layoutParams is LayoutParams }
            // Walk up to this list, remembering the outermost view that is a direct list item
            while (parent != null && parent != this) {
                if (parent is View) {
                    parent.takeIf { it.layoutParams is LayoutParams }?.let {
                        item = it
                    }
                }
                parent = parent.parent
            }
            // parent equals this only when the walk reached this list.
            val child = item?.takeIf { parent == this }
            if (child != null) {
                scrollToItem(getChildAdapterPosition(child), child, true)
                focusHighlight.showFocus(true)
            } else {
                focusHighlight.showFocus(false)
            }
        } else {
            focusHighlight.showFocus(false)
        }
    }

    interface PositionListener {
        fun onOffsetChanged(offset: Float)
        fun onTimeChanged(time: Long)
    }

    interface DirectionChangeListener {
        fun onDirectionReset()
        fun onDirectionChanged(value: Float)
        fun onDirectionSettled(value: Float)
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return super.verifyDrawable(who) || who == focusHighlight
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The frame's bounds cover the whole list; its rect picks the row.
        focusHighlight.setBounds(0, 0, w, h)
    }

    // The members the older Java UI (Left, LeftView, UiLayout) calls. They work on the same
    // adapter and highlight as the members above.

    /** Horizontal drags over the list, which move the side panel. */
    interface OnTouch {
        /** dx: the drag since the last call, in px, positive to the right. */
        fun onMove(dx: Float)

        /** velocityX: px per ms at the end of a drag, null when the touch was cancelled. */
        fun onUp(velocityX: Float?)

        fun onNext()
    }

    /** A new list came while the panel was open; close() shows it. */
    @JvmField
    var needUpdateListAfterClose = false

    private var onTouch: OnTouch? = null
    private var touchX = 0f
    private var velocityTracker: VelocityTracker? = null
    private var showMode = 1

    fun setOnTouch(onTouch: OnTouch?) {
        this.onTouch = onTouch
    }

    /**
     * Deltas use rawX, in screen coordinates, so they do not change as the panel itself moves. The
     * event still goes to super, so vertical scrolling keeps working.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        onTouch?.let { listener ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchX = e.rawX
                    velocityTracker?.recycle()
                    velocityTracker = VelocityTracker.obtain()
                    velocityTracker?.addMovement(e)
                }
                MotionEvent.ACTION_MOVE -> {
                    velocityTracker?.addMovement(e)
                    listener.onMove(e.rawX - touchX)
                    touchX = e.rawX
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val tracker = velocityTracker
                    var velocity: Float? = null
                    if (tracker != null && e.actionMasked == MotionEvent.ACTION_UP) {
                        tracker.addMovement(e)
                        // A units value of 1 gives the velocity in px per ms, as onUp expects.
                        tracker.computeCurrentVelocity(1)
                        velocity = tracker.xVelocity
                    }
                    tracker?.recycle()
                    velocityTracker = null
                    listener.onUp(velocity)
                }
            }
        }
        return super.onTouchEvent(e)
    }

    /** The list's row layout (1 full, 2 compact, 3 logo and text, 4 thumbnails). */
    fun getMode() = showMode

    /** A null mode keeps the current one; run runs once the mode is set. */
    fun setMode(mode: Int?, run: Runnable?) {
        // Only a real change of mode rebinds every row.
        if (mode != null && mode != showMode) {
            showMode = mode
            adapter.notifyDataSetChanged()
        }
        run?.run()
    }

    fun setShowNext(show: Boolean) {
        setNext(show)
    }

    fun getWidthList() = width

    fun hideFocus(hide: Boolean) {
        focusHighlight.showFocus(!hide)
    }

    /** Focus on the active channel's row, or off the list's rows. */
    fun setItemFocused(focused: Boolean) {
        if (focused) scrollToSelectedChannel(true, false) else focusedChild?.clearFocus()
    }

    fun onListCreatedStart() {
        onListCreateStart()
    }

    /** A new list is being made: the list fades out until it comes. */
    fun onListCreateStart() {
        animate().cancel()
        alpha = 0f
    }

    /** The list of channel ids, and the active channel's id. */
    fun onListCreateFinish(list: IntArray?, activeId: Int) {
        // Ids that Playlist.internalGetChannel resolves to null are dropped from the list.
        showList((list ?: IntArray(0)).toList().mapNotNull { Playlist.internalGetChannel(it) }, activeId)
    }

    /** The list of channels, and the active channel's position in it. */
    fun onListCreateFinish(list: ArrayList<Channel>?, position: Int) {
        val channels = list ?: ArrayList()
        // A position outside the list keeps the current activeId; for example, position 5 in a
        // 3-item list.
        showList(channels.mapNotNull { Playlist.internalGetChannel(it.id) }, channels.getOrNull(position)?.id ?: adapter.activeId)
    }

    /**
     * Clears the pending-update flag, numbers the rows by their index, fades the list in and
     * scrolls to the active row without focusing it.
     */
    private fun showList(channels: List<tv.zaltato.android.internal.Channel>, activeId: Int) {
        needUpdateListAfterClose = false
        animate().cancel()
        alpha = 0f
        adapter.apply {
            this.channels = channels.mapIndexed { i, channel -> Playlist.ChannelItem(channel, i) }
            this.activeId = activeId
            notifyDataSetChanged()
        }
        animate().setStartDelay(0).alpha(1f).start()
        scrollToSelectedChannel(false, false)
    }

    fun changeActivePosition(position: Int, channelId: Int) {
        changeActivePosition(channelId)
    }

    /** The active channel changed to channelId (LeftView hands on its id). */
    fun changeActivePosition(channelId: Int) {
        // An id missing from the list gives -1, and that row is not rebound.
        val old = adapter.channels.indexOfFirst { it.channel.id == adapter.activeId }
        adapter.activeId = channelId
        if (old >= 0) adapter.notifyItemChanged(old, "active")
        val position = adapter.channels.indexOfFirst { it.channel.id == channelId }
        if (position >= 0) adapter.notifyItemChanged(position, "active")
        scrollToSelectedChannel(false, true)
    }

    fun onRemoveListPosition(position: Int) {
        if (position in adapter.channels.indices) {
            // Builds a new list without that index; positions out of range are ignored.
            adapter.channels = adapter.channels.filterIndexed { i, _ -> i != position }
            adapter.notifyItemRemoved(position)
        }
    }

    /** The channel's programmes changed. */
    fun onEpgChange(channelId: Int) {
        val position = adapter.channels.indexOfFirst { it.channel.id == channelId }
        // Rebinds the whole row, with no payload.
        if (position >= 0) adapter.notifyItemChanged(position)
    }

    fun onThumbsUpdated(channelId: Int) {
        onEpgChange(channelId)
    }

    fun spriteUpdated(position: Int) {
        if (position in 0 until adapter.itemCount) adapter.notifyItemChanged(position)
    }

    fun onSpriteUpdated(position: Int) {
        spriteUpdated(position)
    }

    fun screenUpdated() {
        refresh()
    }

    fun chartUpdated() {
        refresh()
    }

    fun refresh() {
        adapter.notifyItemRangeChanged(0, adapter.itemCount)
    }

    /** Keys go to the focused row: up and down move between rows, OK plays the row's channel. */
    fun keyDown(keyCode: Int, event: KeyEvent): Boolean {
        val focused = focusedChild
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // With no focused row, up or down first focuses the active row and consumes the key.
            if (focused == null) {
                scrollToSelectedChannel(true, false)
                return true
            }
            val next = focusSearch(focused, if (keyCode == KeyEvent.KEYCODE_DPAD_UP) View.FOCUS_UP else View.FOCUS_DOWN)
            // focusSearch can return null while the key is held, and then the key is not consumed.
            return next?.requestFocus() ?: false
        }
        return focused?.onKeyDown(keyCode, event) ?: false
    }

    fun keyUp(keyCode: Int, event: KeyEvent) = focusedChild?.onKeyUp(keyCode, event) ?: false

    fun keyLongPress(keyCode: Int, event: KeyEvent) = focusedChild?.onKeyLongPress(keyCode, event) ?: false

    /** The side panel closed: back to the active channel, with the list made while it was open. */
    fun close() {
        // Hides the frame, then either rebuilds from the list that came while the panel was open
        // or scrolls back to the active row.
        focusHighlight.showFocus(false)
        if (needUpdateListAfterClose) {
            onListCreateFinish(Data.getInstance().activeList, adapter.activeId)
        } else {
            scrollToSelectedChannel(false, false)
        }
    }

    companion object {
        const val DEFAULT_MODE = 0
    }
}
