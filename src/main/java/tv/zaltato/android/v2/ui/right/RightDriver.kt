/*
 * Coordinates a right-side panel built from a form view, an optional horizontal poster strip to
 * the form's left, an optional opened-content view under the form, and up to two row drivers below
 * that. The form reports its open progress through the OpenListener callbacks, which store the
 * opened area's top and bottom, and updatePositions stacks every piece vertically from the
 * driver's own y. Focus, compact fraction and visibility live here and are pushed into the form
 * whenever it is set or they change; reaching full compact fraction while visible builds the
 * posters and rows through showAll. Key events go first to whichever child is focused, then D-pad
 * keys move focus between children by a shared horizontal focus position. Selecting a poster swaps
 * it with the form's poster by reparenting both into the form's parent and animating them in step
 * with the recycler's item animator.
 */
package tv.zaltato.android.v2.ui.right

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.v2.ui.right.social.SocialDriver
import tv.zaltato.android.v2.ui.right.social.SocialForm

/**
 * Subclasses supply the analytics name and may supply opened content and rows. The driver
 * registers itself on the form both as its open listener and as a layout-change listener, so that
 * the form's resizing reaches onSizeChange.
 */
open abstract class RightDriver(val context: Context) : RightFormAbstract.OpenListener, View.OnLayoutChangeListener {
    /**
     * Assigning the same instance again does nothing. A new value detaches the previous view from
     * its parent, then inserts the new one at index 0 of the form's parent, sized to the form's
     * opened height and collapsed to zero scale from its top edge. A non-null value requires form
     * to be set, because form is dereferenced with !!.
     */
    protected var mOpenedContent: RightOpenedContent? = null
        set(openedContent) {
            if (field != openedContent) {
                field?.apply {
                    parent?.let {
                        (it as ViewGroup).removeView(this)
                    }
                }
                field = openedContent
                openedContent?.apply {
                    height = form!!.openedHeight
                    pivotY = 0f
                    scaleY = 0f
                    (form!!.parent as ViewGroup).addView(this, 0)
                    // This first placement leaves out the driver's own y. The next updatePositions
                    // call, which onFormOpenChange makes, moves the view to the driver's y plus
                    // mFormOpenTop.
                    y = mFormOpenTop
                }
            }
        }
    /**
     * A new form has its layout and open listeners taken off the old one. It then gets the
     * driver's current analytics name, focus, compact fraction and visibility, so it starts in the
     * same state, and everything is repositioned against it.
     */
    protected var form: RightFormAbstract? = null
        set(form) {
            this.form?.apply {
                removeOnLayoutChangeListener(this@RightDriver)
                openListener = null
            }
            field = form
            form?.apply {
                setAnalyticsName(this@RightDriver.getAnalyticsName())
                addOnLayoutChangeListener(this@RightDriver)
                openListener = this@RightDriver
                setFocused(this@RightDriver.mFocused)
                mCompactFraction = this@RightDriver.mCompactFraction
                mVisible = this@RightDriver.mVisible
                updatePositions()
            }
        }
    /**
     * Setting false clears focus on the form, the posters adapter, both rows and the opened
     * content. Setting true is forwarded only to the form, so the form is the child that holds
     * focus when the driver gains it.
     */
    var mFocused = false
        set(value) {
            field = value
            form?.setFocused(value)
            if (!value) {
                postersAdapter?.setFocused(false)
                firstRowDriver?.setFocused(false)
                secondRowDriver?.setFocused(false)
                mOpenedContent?.setFocused(false)
            }
        }
    var mCompactFraction = 0f
        set(value) {
            // The check reads the old value before it is overwritten, so showAll runs only on the
            // step up to exactly 1 while visible. For example, 0.8 to 1 builds the posters and
            // rows; 1 to 1 and 0.5 to 0.9 do not.
            if (mVisible && field < 1 && value == 1f) {
                showAll()
            }
            field = value
            form?.mCompactFraction = value
        }
    var mVisible = false
        set(value) {
            field = value
            form?.mVisible = value
            // The subclass hook runs after the form already holds the new visibility.
            onVisibleChange(value)
        }
    /**
     * This is the vertical origin for every child; each write repositions them all.
     */
    var y = 0f
        set(value) {
            field = value
            updatePositions()
        }

    /**
     * Replacing the recycler detaches the old one's adapter and removes it from its parent. A new
     * recycler is not added to any parent here; showAll adds it.
     */
    private var posters: RecyclerView? = null
        set(posters) {
            field?.let {
                it.adapter = null
                (it.parent as? ViewGroup)?.removeView(it)
            }
            field = posters
        }
    /**
     * The previous row driver's remove() is called before the new one is stored. Setting null, as
     * close and removeView do, therefore only tears the row down.
     */
    private var firstRowDriver: RightRowDriver? = null
        set(value) {
            firstRowDriver?.remove()
            field = value
            updatePositions()
        }
    private var secondRowDriver: RightRowDriver? = null
        set(value) {
            secondRowDriver?.remove()
            field = value
            updatePositions()
        }
    /**
     * The adapter outlives the posters recycler, which is created only while this is non-null and
     * is dropped on close.
     */
    protected var postersAdapter: RightRecyclerAdapter? = null
    /**
     * The size of one density-independent pixel in pixels on this display. The offsets below and
     * the posters' padding and y shift are multiples of it.
     */
    private val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            1f, context.resources.displayMetrics)
    private val firstRowOffset = 8 * mDp
    private val secondRowOffset = 120 * mDp

    /**
     * Top and bottom of the form's opened area relative to the driver's y, as last reported by
     * onFormOpenChange. Both stay 0 until the first report, so rows sit right under the driver's y
     * until then.
     */
    private var mFormOpenTop = 0f
    private var mFormOpenBottom = 0f

    abstract fun getAnalyticsName(): String

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int,
                                oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Passing -1 makes onSizeChange fall back to the width of the form's parent.
        onSizeChange(-1, -1)
    }

    override fun onFormPostOpen() {
        mOpenedContent?.show()
    }

    override fun onFormPreClose() {
        mOpenedContent?.hide()
    }

    override fun onFormOpen(success: Boolean) {
        // A failed open sets null, which detaches any content that is shown.
        mOpenedContent = if (success) getOpenedContent() else null
    }

    protected open fun getOpenedContent(): RightOpenedContent? {
        return null
    }

    /**
     * Called as the form animates open or closed. The content is scaled to the current opened
     * span, and the rows follow the new bottom. For example, top 40, bottom 340 and fraction 0.5
     * give scaleTo(300, 0.5), and the first row moves to y + 340 + 8dp.
     */
    override fun onFormOpenChange(top: Float, bottom: Float, fraction: Float) {
        mFormOpenTop = top
        mFormOpenBottom = bottom
        mOpenedContent?.apply {
            scaleTo(bottom - top, fraction)
        }
        updatePositions()
    }

    /**
     * Stacking: form at y, posters 8dp lower, content at the opened top, first row 8dp under the
     * opened bottom and second row 120dp under it. With y 100, one dp equal to 2px and bottom 300,
     * the first row lands at 100 + 300 + 16 = 416 and the second at 100 + 300 + 240 = 640.
     */
    private fun updatePositions() {
        form?.apply {
            y = this@RightDriver.y
        }
        posters?.apply {
            y = this@RightDriver.y + mDp * 8
        }
        mOpenedContent?.apply {
            y = this@RightDriver.y + mFormOpenTop
        }
        firstRowDriver?.apply {
            y = this@RightDriver.y + mFormOpenBottom + firstRowOffset
        }
        secondRowDriver?.apply {
            y = this@RightDriver.y + mFormOpenBottom + secondRowOffset
        }
    }

    open fun onPreSelectState(menu: Any, value: Any) {}

    protected open fun onPosterChanged() {}

    internal open fun onVisibleChange(visible: Boolean) {}

    fun open() {

    }

    /**
     * Runs only while a form is set. It marks the form closed, raises the SocialForm close flag,
     * tells the adapter it is hidden, drops the posters recycler and removes both rows. postOpen
     * later clears the flag again.
     */
    fun close() {
        form?.apply {
            mOpen = false
            if (this is SocialForm) {
                close = true
            }
            posters?.let {
                (postersAdapter as RightRecyclerAdapter).onShow(false) {}
                posters = null
            }
            firstRowDriver = null
            secondRowDriver = null
        }
    }

    /**
     * Unlike the compact-fraction setter, any fraction above 0 is enough here to rebuild the
     * posters and rows.
     */
    fun postOpen() {
        if (mCompactFraction > 0) {
            showAll()
        }
        (form as? SocialForm)?.close = false
    }

    /**
     * Works only when the form is attached, because every view is added to the form's parent.
     * Inside the apply block, context and x are the form's own. The posters recycler is built once
     * and reused. Both rows are recreated on every call, and their setters remove the previous
     * rows.
     */
    private fun showAll() {
        form?.apply {
            parent?.let {
                val context = context
                val parent = it as ViewGroup
                val x = x
                if (postersAdapter != null && posters == null) {
                    posters = RightRecyclerView(context)
                    posters!!.apply {
                        // The strip is as wide as the form's x offset, so it fills the space to
                        // the left of the form; onSizeChange keeps that width in step later.
                        layoutParams = ViewGroup.LayoutParams(x.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                        setPadding(0, 0, (mDp * 16).toInt(), 0)
                        val manager = RightLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true, 150f)
                        layoutManager = manager
                        adapter = postersAdapter
                        addItemDecoration(VerticalDivider(context))
                        clipChildren = true
                        clipToPadding = false
                        // Only a completed tap acts, by selecting the tapped poster; the down and
                        // up callbacks do nothing.
                        val onItemClickListener = object : RightRecyclerItemClickListener.OnItemClickListener {
                            override fun onClick(view: View, position: Int) {
                                selectPoster(position)
                            }

                            override fun onUp(view: View, position: Int) {

                            }

                            override fun onDown(view: View, position: Int) {

                            }
                        }
                        addOnItemTouchListener(RightRecyclerItemClickListener(context, onItemClickListener))
                        parent.addView(this)
                        postersAdapter?.onShow(true)
                    }
                }
                // Row indexes are 0 and 1. The form's x is passed as the divider position between
                // the strip area and the form.
                firstRowDriver = createRow(0, parent, x.toInt())
                secondRowDriver = createRow(1, parent, x.toInt())
                firstRowDriver?.show(true)
                secondRowDriver?.show(true)
            }
        }

    }

    protected open fun createRow(index: Int, parent: ViewGroup, dividerX: Int): RightRowDriver? {
        return null
    }

    /**
     * The form's visible width plus the adapter's reported width when an adapter exists; 0 when
     * neither the form nor the adapter is present.
     */
    val visibleWidth: Float get() {
        var w = form?.visibleWidth ?: 0f
        if(postersAdapter is RightRecyclerAdapter) {
            w += (postersAdapter as RightRecyclerAdapter).getWidth()
        }
        return w
    }

    /**
     * Returns true when the key is consumed. When fully expanded, or always for a SocialDriver,
     * the focused child is offered the key first, in the order form, content, first row, second
     * row. ENTER is always consumed here, and its click happens on key up. D-pad moves between
     * children happen only at compact fraction 1.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // content
        if (mCompactFraction == 1f || this is SocialDriver) {
            form?.apply {
                if (isFocused && onKeyDown(keyCode, event)) {
                    return true
                }
            }
            mOpenedContent?.apply {
                if (isFocused && onKeyDown(keyCode, event)) {
                    return true
                }
            }
            firstRowDriver?.apply {
                if (isFocused() && onKeyDown(keyCode, event)) {
                    return true
                }
            }
            secondRowDriver?.apply {
                if (isFocused() && onKeyDown(keyCode, event)) {
                    return true
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return true
        }
        when (keyCode) {
            // Up walks focus toward the top. From the second row it tries the first row, the
            // content, the posters when focusX is left of the form's x, and finally the form at
            // its bottom edge. From the first row it tries the content, then the posters or the
            // form. From the content it tries the posters or the form. Each success clears focus
            // on the source. For example, with the second row at focusX 120, form x 500 and both
            // the first row and the content refusing, the posters take focus at 120.
            KeyEvent.KEYCODE_DPAD_UP -> if (mCompactFraction == 1f) {
                secondRowDriver?.let { secondRow ->
                    if (secondRow.isFocused()) {
                        val focusX = secondRow.focusX
                        firstRowDriver?.let { firstRow ->
                            if (firstRow.setFocused(true, focusX)) {
                                secondRowDriver?.setFocused(false)
                                return true
                            }
                        }
                        mOpenedContent?.let { content ->
                            if (content.setFocused(true, focusX, View.FOCUS_UP)) {
                                secondRowDriver?.setFocused(false)
                                return true
                            }
                        }
                        if (posters != null && focusX < form!!.x && postersAdapter!!.setFocused(true, focusX)) {
                            secondRowDriver?.setFocused(false)
                            return true
                        }
                        form?.apply {
                            setFocused(true, focusX, y + height)
                        }
                        secondRowDriver?.setFocused(false)
                        return true
                    }
                }
                firstRowDriver?.let { firstRow ->
                    if (firstRow.isFocused()) {
                        val focusX = firstRow.focusX
                        mOpenedContent?.let { content ->
                            if (content.setFocused(true, focusX, View.FOCUS_UP)) {
                                firstRowDriver?.setFocused(false)
                                return true
                            }
                        }
                        form?.apply {
                            firstRowDriver?.setFocused(false)
                            if (posters != null && focusX < form!!.x && postersAdapter!!.setFocused(true,
                                    focusX)) {
                                return true
                            }
                            setFocused(true, focusX, y + height)
                            return true
                        }
                    }
                }

                mOpenedContent?.let { content ->
                    if (content.isFocused && form != null) {
                        val focusX = content.focusX
                        mOpenedContent?.setFocused(false)
                        if (posters != null && focusX < form!!.x && postersAdapter!!.setFocused(true, focusX)) {
                            return true
                        }
                        form?.apply {
                            setFocused(true, focusX, y + height)
                        }
                        return true
                    }
                }
            }

            // Down is split by where focus is. If neither the form nor the posters hold it, the
            // content passes focus to a row: first at its focusX, then each row's default. The
            // first row passes it to the second. Otherwise focus leaves the form or the posters
            // for the content or the rows.
            KeyEvent.KEYCODE_DPAD_DOWN -> if (mCompactFraction == 1f) {
                if ((form == null || !form!!.isFocused) && (posters == null || postersAdapter?.isFocused() != true)) {
                    mOpenedContent?.let { content ->
                        if (content.isFocused) {
                            val focusX = content.focusX
                            if (firstRowDriver?.setFocused(true, focusX) == true || secondRowDriver?.setFocused(true, focusX) == true || firstRowDriver?.setFocused(true) == true || secondRowDriver?.setFocused(true) == true) {
                                mOpenedContent?.setFocused(false)
                                return true
                            }
                            return false
                        }
                    }
                    firstRowDriver?.let { firstRow ->
                        if (firstRow.isFocused()) {
                            val focusX = firstRow.focusX
                            if (secondRowDriver?.setFocused(true, focusX) == true) {
                                firstRowDriver?.setFocused(false)
                                return true
                            }
                            if (secondRowDriver?.setFocused(true) == true) {
                                firstRowDriver?.setFocused(false)
                                return true
                            }
                        }
                    }
                    return false
                } else {
                    // This branch is reached only when the form is focused or the posters exist
                    // with a focused adapter, so the adapter is non-null when it is read.
                    val focusX = if (form?.isFocused == true) form!!.focusX else postersAdapter!!.focusX
                    if (mOpenedContent?.setFocused(true, focusX, View.FOCUS_DOWN) == true || firstRowDriver?.setFocused(true, focusX) == true || secondRowDriver?.setFocused(true, focusX) == true || firstRowDriver?.setFocused(true) == true || secondRowDriver?.setFocused(true) == true) {
                        form?.setFocused(false)
                        postersAdapter?.setFocused(false)
                        return true
                    }
                }
            }

            // Left moves focus from the form into the posters when they are shown; without posters
            // it is not consumed. While the posters hold focus, selectNext moves inside the strip,
            // and the key is consumed only when it moves.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (mCompactFraction == 1f) {
                form?.let {
                    if (it.isFocused) {
                        if (posters != null) {
                            it.setFocused(false)
                            postersAdapter!!.setFocused(true)
                            return true
                        }
                        return false
                    }
                }
                if (posters != null && postersAdapter!!.isFocused()) {
                    if (postersAdapter!!.selectNext()) {
                        return true
                    }
                }
            }

            // Right moves inside the posters with selectPrev, and when there is nothing previous
            // focus returns to the form at its x and top. A row focused at its left edge hands
            // focus back: the first row to the form's bottom, the second to the first row at the
            // same x, or else to the form.
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (mCompactFraction == 1f) {
                if (posters != null && postersAdapter!!.isFocused()) {
                    if (!postersAdapter!!.selectPrev()) {
                        postersAdapter!!.setFocused(false)
                        form!!.setFocused(true, form!!.x, 0f)
                    }
                    return true
                }
                firstRowDriver?.let { firstRow ->
                    if (firstRow.isFocused()) {
                        if (firstRow.isFocusedLeft()) {
                            firstRowDriver?.setFocused(false)
                            form?.let {
                                it.setFocused(true, it.x, it.y + it.height)
                            }
                            return true
                        }
                        return false
                    }
                }
                secondRowDriver?.let { secondRow ->
                    if (secondRow.isFocused()) {
                        val focusX = secondRow.focusX
                        if (secondRow.isFocusedLeft()) {
                            if (firstRowDriver?.setFocused(true, focusX) == true) {
                                secondRowDriver?.setFocused(false)
                                return true
                            }
                            secondRowDriver?.setFocused(false)
                            form?.let {
                                it.setFocused(true, focusX, it.y + it.height)
                            }
                            return true
                        }
                    }
                }
            }

            // Center is always consumed on key down; its action runs in onKeyUp.
            KeyEvent.KEYCODE_DPAD_CENTER -> return true
        }
        return false
    }

    /**
     * Delegation mirrors onKeyDown. Center or Enter then clicks the form's poster when the form is
     * focused, or, when expanded with focused posters, selects the adapter's selected poster.
     */
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (mCompactFraction == 1f || this is SocialDriver) {
            form?.apply {
                if (isFocused && onKeyUp(keyCode, event)) {
                    return true
                }
            }
            mOpenedContent?.apply {
                if (isFocused && onKeyUp(keyCode, event)) {
                    return true
                }
            }
            firstRowDriver?.apply {
                if (isFocused() && onKeyUp(keyCode, event)) {
                    return true
                }
            }
            secondRowDriver?.apply {
                if (isFocused() && onKeyUp(keyCode, event)) {
                    return true
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (form != null && form!!.isFocused) {
                form?.mPoster?.performClick()
                return true
            }

            if (mCompactFraction == 1f && posters != null) {
                if (postersAdapter!!.isFocused()) {
                    selectPoster(postersAdapter!!.selectedPosition)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Swaps the tapped strip poster with the form's poster. Both views are moved into the form's
     * parent at their on-screen coordinates. The item is then removed and, unless removeDeselected
     * is set, the form poster's data is pre-inserted, so the recycler's add and remove animations
     * drive the swap through the listener below.
     */
    protected fun selectPoster(position: Int, removeDeselected: Boolean = false) {
        form?.let { form ->
            if (form.mPoster != null && form.parent != null) {
                AppSingleton.sendEvent(getAnalyticsName(), "poster", "select")
                // The analytics event is sent before these checks. The method then returns with
                // nothing moved if the form's poster has no data, or if the holder at that
                // position is not laid out or has no poster.
                val data = form.mPoster!!.data ?: return
                val holder = posters!!.findViewHolderForAdapterPosition(position) as RecyclerView.ViewHolder?
                val viewHolder = holder as RightRecyclerAdapter.PostersHolder?
                val prevPoster = viewHolder?.poster ?: return
                val transitionPanel = form.parent as ViewGroup
                // prevPoster is the strip's poster being promoted into the form; posterCopy is the
                // form's poster that will take its place in the strip.
                moveToPanel(transitionPanel, prevPoster)
                viewHolder.poster = null
                val posterCopy = form!!.mPoster!!
                // The form poster goes back at the recycler's child index, which places it before
                // the strip in the parent's child order. The pair it returns is where prevPoster
                // animates to.
                val moveOffsetPoster = moveToPanel(transitionPanel, posterCopy, transitionPanel.indexOfChild(posters))
                this.form!!.mPoster = null
                val animator = posters!!.itemAnimator as RightAnimator
                prevPoster.callOnClick()
                // isAdd and isRem record which animations started, and endAdd and endRem record
                // which have finished. The listener removes itself once every animation that
                // started is done. removedHolder is lateinit and is checked before use.
                animator.animListener = (object : RightAnimator.AnimListener {
                    var endRem: Boolean = false
                    var endAdd: Boolean = false
                    var isRem: Boolean = false
                    var isAdd: Boolean = false
                    lateinit var removedHolder: RecyclerView.ViewHolder
                    var scrollAnimator: ValueAnimator? = null

                    override fun onMoveStart(mInterpolator: Interpolator) {

                    }

                    override fun onDx(dx: Int, moveDuration: Long) {

                    }

                    override fun onPreAdd(holder: RecyclerView.ViewHolder) {
                        holder.itemView.alpha = 0f
                        super.onPreAdd(holder)
                        isAdd = true
                    }

                    override fun onPreRemove(holder: RecyclerView.ViewHolder) {
                        removedHolder = holder
                        holder.itemView.alpha = 0f
                        isRem = true
                        super.onPreRemove(holder)
                    }

                    // On add, the old form poster slides to the new item's x while the promoted
                    // poster flies to the form's spot. When the slide ends, the promoted poster
                    // becomes the form's poster, focus returns to the form if the driver is
                    // focused, and the old poster is placed in the holder.
                    override fun onAdd(holder: RecyclerView.ViewHolder, addDuration: Long) {
                        posterCopy.animate().x(holder.itemView.x).setDuration(addDuration).withEndAction {
                            holder.itemView.alpha = 1f
                            this@RightDriver.form!!.mPoster = prevPoster
                            onPosterChanged()
                            postersAdapter!!.setFocused(false)
                            if (mFocused) {
                                this@RightDriver.form?.let {
                                    it.setFocused(true, this@RightDriver.form!!.x, 0f)
                                }
                            }
                            viewHolder.poster = posterCopy
                            endAdd = true
                            if (endRem || !isRem) {
                                animator.animListener = null
                            }
                        }.start()

                        prevPoster.animateCompactFraction(true, addDuration)
                        posterCopy.animateCompactFraction(false, addDuration)
                        prevPoster.animate().x(moveOffsetPoster.first).y(moveOffsetPoster.second).setDuration(addDuration).withEndAction {
                            if (::removedHolder.isInitialized) {
                                removedHolder.itemView.alpha = 1f
                            }
                        }.start()

                        super.onAdd(holder, addDuration)
                    }

                    // Without an add, as when removeDeselected is set, the remove animation itself
                    // moves the promoted poster into the form, fades the old form poster out,
                    // resets its compact fraction to 0 and hands it to the holder. When an add
                    // also runs, this only marks remove as done.
                    override fun onRemove(holder: RecyclerView.ViewHolder, removeDuration: Long) {
                        if (!isAdd) {

                            prevPoster.animateCompactFraction(true, removeDuration)
                            posterCopy.animateCompactFraction(false, removeDuration)
                            prevPoster.animate().x(moveOffsetPoster.first).y(moveOffsetPoster.second).setDuration(removeDuration).withEndAction {
                                this@RightDriver.form!!.mPoster = prevPoster
                                onPosterChanged()
                                postersAdapter!!.setFocused(false)
                                if (mFocused) {
                                    this@RightDriver.form?.let {
                                        it.setFocused(true, this@RightDriver.form!!.x, 0f)
                                    }
                                }
                                holder.itemView.alpha = 1f
                                endRem = true
                                if (endAdd || !isAdd) {
                                    animator.animListener = null
                                }
                            }.start()
                            posterCopy.animate().alpha(0.0f).setDuration(removeDuration).withEndAction {
                                posterCopy.mCompactFraction = 0f
                                viewHolder.poster = posterCopy
                            }.start()
                        } else {
                            endRem = true
                        }
                        super.onRemove(holder, removeDuration)
                    }


                })
                // These adapter changes start the item animator, which is what fires the listener
                // callbacks above.
                postersAdapter?.remove(position)
                if (!removeDeselected) {
                    postersAdapter?.preInsert(data)
                }
            }
        }
    }

    /**
     * Converts the view's position into transitionPanel coordinates by adding the x and y of each
     * ancestor ViewGroup up to the panel, then reparents the view there and returns the position.
     * For example, a view at (10, 5) inside a group at (100, 40) in the panel ends at (110, 45). A
     * view with no parent is left in place and (0, 0) is returned.
     */
    private fun moveToPanel(transitionPanel: ViewGroup, view: View, insertIndex: Int = -1): Pair<Float, Float> {
        view.parent ?: return Pair(0f, 0f)
        var x = view.x
        var y = view.y
        var v = view.parent
        while (v is ViewGroup && v !== transitionPanel) {
            val p = v
            x += p.x
            y += p.y
            v = p.parent
        }
        (view.parent as ViewGroup).removeView(view)

        view.x = x
        view.y = y

        if (insertIndex < 0) {
            transitionPanel.addView(view)
        } else {
            transitionPanel.addView(view, insertIndex)
        }

        return Pair(x, y)
    }

    /**
     * The form is pinned to the panel's right edge; its gravity is set after addView, once its
     * layout params are the FrameLayout kind.
     */
    @SuppressLint("RtlHardcoded")
    fun addView(panel: FrameLayout) {
        form?.let { form ->
            panel.addView(form)
            (form.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.RIGHT
        }
    }

    /**
     * The form is detached and cleared only while it is attached to a window. The posters and both
     * rows are dropped in every case.
     */
    fun removeView() {
        form?.let { form ->
            if (ViewCompat.isAttachedToWindow(form)) {
                try {
                    val parent = form.getParent() as ViewGroup
                    parent?.removeView(form)
                } catch (e: Exception) {
                }
                this.form = null
            }
        }
        posters = null
        firstRowDriver = null
        secondRowDriver = null
    }

    /**
     * Closes only the form; unlike close, the posters and rows stay.
     */
    fun formClose() {
        form?.mOpen = false
    }

    /**
     * The same tap is forwarded to both rows.
     */
    fun onTouchTap(x: Float, y: Float) {
        firstRowDriver?.onTouchTap(x, y)
        secondRowDriver?.onTouchTap(x, y)
    }

    /**
     * Keeps the posters strip as wide as the form's x offset, and relayouts only when that width
     * changes. A width of 0 or less takes the parent's width, or 0 with no parent. The rows get
     * the divider x and the total width.
     */
    fun onSizeChange(width: Int, height: Int) {
        form?.let { form ->
            val x = form.x.toInt()
            posters?.let {
                it.layoutParams?.let {
                    if (it.width != x) {
                        it.width = x
                        posters!!.requestLayout()
                    }
                }
            }
            var w = width
            if (width <= 0) {
                w = (form.parent as ViewGroup?)?.width ?: 0
            }
            firstRowDriver?.updateSize(x, w)
            secondRowDriver?.updateSize(x, w)
        }
    }

    open fun finalize() {

    }
}
