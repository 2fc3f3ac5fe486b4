/*
 * Shows a right-side panel with one section layout at a time (profile, optionally bill, services,
 * devices), picked by the page string in ScreenState.right.page, next to a RootRight menu of
 * section rows. Switching sections runs through replaceFraction. This value goes from -1 to 1 and
 * slides the current postersLayout and a neighbouring replacer layout vertically. At ±1 the
 * replacer becomes postersLayout and the page is updated. Vertical drags and flings, focus
 * reaching the focusTop or focusBottom sentinels, and menu clicks all drive it, mostly through
 * replaceAnimator. openFraction, rootFraction and the layout's stat mode feed
 * updateLayoutPositions, which sets every horizontal translation. onFinishInflate must run before
 * any setter that touches rightRoot or the sentinels.
 */
package tv.zaltato.android.ui.right

import navigation.ScreenState
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Observer
import forms.BaseFormLayout as PostersLayout
import forms.Section
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth
import tv.zaltato.android.ui.right.bill.BillLayout
import tv.zaltato.android.ui.right.devices.DevicesLayout
import tv.zaltato.android.ui.right.profile.ProfileLayout
import tv.zaltato.android.ui.right.services.ServicesLayout
import appcore.AppConfig
import adapter.ItemAdapterBase
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Also listens for window insets so the focused item can be kept above the bottom system inset.
 */
class UiRightLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs), OnApplyWindowInsetsListener {

    /**
     * Premium accounts get three sections. Other accounts get profile, services and devices, plus
     * bill in second place when billing is enabled. The array is built once per view, so the
     * account state at construction decides the list.
     */
    private val sections = if (Auth.currentAccount?.isPremium == true) arrayOf(
        Section(context.getString(R.string.profile_title),
            R.drawable.ic_account_box,
            R.drawable.ic_account_box_cyan, ProfileLayout::class.java, "profile"),

        Section(context.getString(R.string.services_title),
            R.drawable.services,
            R.drawable.services_cyan, ServicesLayout::class.java, "services"),

        Section(context.getString(R.string.devices_title),
            R.drawable.devices,
            R.drawable.devices_cyan, DevicesLayout::class.java, "devices")
    ) else buildList<Section> {
        add(
            Section(context.getString(R.string.profile_title),
                R.drawable.ic_account_box,
                R.drawable.ic_account_box_cyan, ProfileLayout::class.java, "profile")
        )
        // With billing disabled the list has three entries, while sectionIndex still maps services
        // to 2 and devices to 3 for non-premium accounts.
        if (AppConfig.values.billing.enabled) {
            add(Section(context.getString(R.string.bill_title),
                R.drawable.balance,
                R.drawable.balance_cyan, BillLayout::class.java, "bill"))
        }
        add(Section(context.getString(R.string.services_title),
            R.drawable.services,
            R.drawable.services_cyan, ServicesLayout::class.java, "services"))
        add(Section(context.getString(R.string.devices_title),
            R.drawable.devices,
            R.drawable.devices_cyan, DevicesLayout::class.java, "devices"))
    }.toTypedArray()

    /**
     * Runs on every page change, so the edge sentinels can take focus only when a neighbour
     * section exists in that direction.
     */
    private val sectionObserver = Observer<Pair<String, Any?>> {
        focusTop.isFocusable = getActiveSection() > 0
        focusBottom.isFocusable = getActiveSection() < sections.lastIndex
    }

    /**
     * Removes the previous replacer view when it is replaced or cleared. The check skips removal
     * when that replacer has just been promoted to postersLayout, so the now-active layout stays
     * attached.
     */
    var replacer: PostersLayout<*>? = null
        set(value) {
            if (field != null && field != postersLayout) removeView(field)
            field = value
        }

    /**
     * Explicit target section for the next replace transition. Null means the adjacent section in
     * the drag direction; onDown resets it.
     */
    var nextSection: Int? = null

    /**
     * Positive values reveal the previous section from above and negative values the next one from
     * below. At the first and last section the value is held at 0 in the blocked direction, and
     * elsewhere it is clamped to [-1, 1].
     */
    var replaceFraction = 0f
        set(value) {
            var fraction = value
            if (getActiveSection() == sections.lastIndex && fraction < 0f || getActiveSection() == 0 && fraction > 0f) {
                fraction = 0f
            } else if (fraction < -1f) {
                fraction = -1f
            } else if (fraction > 1f) {
                fraction = 1f
            }
            val old = field
            if (old == fraction) return
            // При смене знака готовим слой соседнего раздела
            if (fraction > 0f && old <= 0f || fraction < 0f && old >= 0f) {
                // A replacer is built only when the sign flips from zero or the other side. An
                // out-of-range index throws inside the try and leaves section null, so no replacer
                // is added at either end of the list.
                var section: Section? = null
                try {
                    section = sections[nextSection
                        ?: if (fraction > 0f) getActiveSection() - 1 else getActiveSection() + 1]
                } catch (e: Exception) {
                }
                if (section != null) {
                    replacer = createPostersLayout(section.layoutClass)
                    replacer!!.setSection(section)
                    replacer!!.openFraction = 1f
                    addView(replacer)
                }
            }
            // Returning to 0 drops the replacer through its setter, which also removes its view.
            if (fraction == 0f) replacer = null
            // At a full ±1 the replacer is promoted. field is reset to 0 before the page is
            // changed, so later sign checks start fresh. The method returns early, so the new
            // layout keeps translationY 0 instead of being shifted by a full height.
            if (fraction == 1f || fraction == -1f) {
                val newLayout = replacer
                if (newLayout != null) {
                    postersLayout = newLayout
                    replacer = null
                    postersLayout!!.translationY = 0f
                    field = 0f
                    val next = nextSection
                    if (next == null) {
                        if (fraction == 1f) setActiveSection(getActiveSection() - 1)
                        else setActiveSection(getActiveSection() + 1)
                    } else {
                        setActiveSection(next)
                    }
                    postersLayout?.loadData()
                    return
                }
            }
            // Example: height 1000 and fraction -0.3 put postersLayout at -300 and the replacer at
            // -300 + 1000 = 700, just below it. With fraction 0.3 the replacer sits at 300 - 1000
            // = -700, above.
            val shift = height * fraction
            postersLayout?.translationY = shift
            replacer?.translationY = shift + if (fraction < 0f) height else -height
            field = fraction
        }

    /**
     * Shared by drags, flings, sentinel focus and menu clicks. Callers cancel or overwrite its
     * values and duration before each start.
     */
    val replaceAnimator = ValueAnimator().apply {
        addUpdateListener {
            replaceFraction = it.animatedValue as Float
        }
    }

    private var rootOpen = false
    private var rootFraction = 0f
    /**
     * Animates rootFraction, the widening of the menu between closeWidth and openWidth.
     */
    private var rootAnimator = ValueAnimator().apply {
        addUpdateListener {
            setRootOpenFraction(it.animatedValue as Float)
        }
    }

    init {
        ValueAnimator().addUpdateListener {
            openFraction = it.animatedValue as Float
        }
        ViewCompat.setOnApplyWindowInsetsListener(this, this)
    }

    /**
     * Panel visibility progress. Leaving 0 while hidden makes the panel visible and builds the
     * layout for the active section. Reaching 0 hides the panel, drops the layout and closes the
     * menu. Reaching 1 loads the layout's data.
     */
    var openFraction = 0f
        set(value) {
            val old = field
            if (old == value) return
            if (old == 0f && visibility != View.VISIBLE) {
                visibility = View.VISIBLE
                val section = sections[getActiveSection()]
                postersLayout = createPostersLayout(section.layoutClass)
                postersLayout!!.setSection(section)
                addView(postersLayout)
            }
            field = value
            postersLayout?.openFraction = value
            if (value == 0f) {
                visibility = View.GONE
                postersLayout = null
            }
            if (value == 1f) {
                postersLayout?.loadData()
            }
            if (value == 0f) setRootOpen(false)
            updateLayoutPositions()
        }

    private val gestureHandler = GestureHandler()
    private val gestureDetector =
        GestureDetector(context, gestureHandler).apply { setIsLongpressEnabled(false) }

    private val handler: Handler = Handler()

    // Сдвигаем слой так, чтобы элемент в фокусе не уходил под нижний отступ
    private var bottomInset = 0
        set(value) {
            // When the inset changes, the focused view's offset inside this view is found with
            // translationY temporarily set to 0, so the measurement ignores the current shift.
            field = value
            val layout = postersLayout ?: return
            layout.animate().cancel()
            val startY = layout.translationY
            layout.translationY = 0f
            val focused = findFocus()
            // The sentinels are skipped because focusing them starts a section switch instead.
            if (focused == null || focused is FocusView) return
            // Sums tops up the parent chain until this view is reached. This assumes the focused
            // view is a descendant of this view.
            var top = focused.top
            var viewGroup = focused.parent as ViewGroup
            while (true) {
                if (this == viewGroup) break
                top += viewGroup.top
                viewGroup = viewGroup.parent as ViewGroup
            }
            var finish = 0f
            // Example: height 1000, inset 100, focused top 850 and height 80 give a bottom of 930
            // > 900, so the layout animates to -30. Otherwise it animates back to 0.
            val focusBottom = height - field
            if (focused.height + top > focusBottom)
                finish = (focusBottom - (focused.height + top)).toFloat()
            layout.translationY = startY
            if (startY != finish) {
                layout.animate().run {
                    setDuration(150)
                    translationY(finish)
                }.start()
            }
        }

    private lateinit var focusTop: FocusView
    private lateinit var focusBottom: FocusView
    private lateinit var rightRoot: RootRight
    /**
     * Setting a new layout detaches the old one's save and stat-mode callbacks and removes its
     * view before the new one is wired.
     */
    var postersLayout: PostersLayout<*>? = null
        set(value) {
            if (field != null) {
                field!!.setOnDataSave(null)
                removeView(field)
                field!!.setStatModeListener(null)
            }
            field = value
            value?.setOnDataSave {
                val section = getActiveSection()
                // The saved-state flag is picked by row count and section index. With four rows,
                // indices 1 and 2 both mark services. With three rows only profile and devices are
                // marked.
                if (rightRoot.items.size == 4) {
                    when (section) {
                        0 -> rightRoot.states.profile.markSaved()
                        1, 2 -> rightRoot.states.services.markSaved()
                        3 -> rightRoot.states.devices.markSaved()
                    }
                } else if (rightRoot.items.size == 3) {
                    when (section) {
                        0 -> rightRoot.states.profile.markSaved()
                        2 -> rightRoot.states.devices.markSaved()
                    }
                }
            }
            // Entering or leaving stat mode collapses the menu and repositions both views.
            value?.setStatModeListener {
                setRootOpen(false)
                updateLayoutPositions()
            }
            // Focus moves to the new layout unless the user is currently on the menu.
            if (!rightRoot.isFocused && value != null) value.requestFocus()
        }

    /**
     * Uses the first declared public constructor and passes only the context. A class without such
     * a constructor throws here.
     */
    fun createPostersLayout(clazz: Class<*>) =
        clazz.constructors[0].newInstance(context) as PostersLayout<*>

    /**
     * Maps a page string to an index. Unknown strings, and "bill" for premium accounts, fall back
     * to 0. setActiveSection maps the other way.
     */
    fun sectionIndex(section: String) = when {
        Auth.currentAccount?.isPremium == true -> when (section) {
            "services" -> 1
            "devices" -> 2
            else -> 0
        }
        else -> when (section) {
            "bill" -> 1
            "services" -> 2
            "devices" -> 3
            else -> 0
        }
    }

    /**
     * Opening first widens rightRoot when needed. The animation waits for the next pre-draw so
     * updateLayoutPositions sees the new measured width.
     */
    private fun setRootOpen(value: Boolean) {
        if (rootOpen == value) return
        rootOpen = value
        rootAnimator.cancel()
        if (rootOpen) {
            if (rightRoot.layoutParams.width != rightRoot.openWidth) {
                rightRoot.layoutParams.width = rightRoot.openWidth
                rightRoot.doOnPreDraw {
                    updateLayoutPositions()
                    rootAnimator.setFloatValues(rootFraction, 1f)
                    rootAnimator.start()
                }
                rightRoot.requestLayout()
            } else {
                rootAnimator.setFloatValues(rootFraction, 1f)
                rootAnimator.start()
            }
        } else {
            // While the panel is hidden, closing jumps straight to 0, which also restores
            // closeWidth, instead of animating.
            if (openFraction > 0f) {
                rootAnimator.setFloatValues(rootFraction, 0f)
                rootAnimator.start()
            } else {
                setRootOpenFraction(0f)
            }
        }
    }

    /**
     * Clamps an out-of-range active section to 0 before building the layout. Failures while
     * constructing it are logged and leave the panel unchanged.
     */
    fun showActiveLayout() {
        when {
            getActiveSection() in 0 until sections.size -> {}
            else -> setActiveSection(0)
        }
        val section = sections[getActiveSection()]
        try {
            postersLayout = createPostersLayout(section.layoutClass)
            postersLayout!!.setSection(section)
            addView(postersLayout)
            visibility = View.VISIBLE
            updateLayoutPositions()
        } catch (e: Exception) {
            Log.e("TEST", "E ${e.message}")
        }
    }

    override fun onAttachedToWindow() {
        // observeForever is not tied to a lifecycle, so the matching removal on detach is required
        // to avoid leaking this view.
        ScreenState.right.page.observeForever(sectionObserver)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        ScreenState.right.page.removeObserver(sectionObserver)
        super.onDetachedFromWindow()
    }

    /**
     * The menu width shrinks back to closeWidth only once the fraction reaches exactly 0, so the
     * wide menu stays laid out during the closing animation.
     */
    private fun setRootOpenFraction(value: Float) {
        if (rootFraction == value) return
        rootFraction = value
        if (rootFraction == 0f)
            rightRoot.run {
                layoutParams.width = closeWidth
                requestLayout()
            }
        updateLayoutPositions()
    }

    /**
     * From the menu, focus goes only to the layout's form button and only when it is focusable.
     * Otherwise null is returned and focus stays put.
     */
    override fun focusSearch(focused: View, direction: Int): View? =
        when (focused) {
            is RootRight -> postersLayout?.formButton?.run {
                when {
                    isFocusable -> this
                    else -> null
                }
            }
            else -> super.focusSearch(focused, direction)
        }

    override fun onFinishInflate() {
        super.onFinishInflate()

        focusBottom = findViewById(R.id.focusBottom)
        focusTop = findViewById(R.id.focusTop)
        rightRoot = findViewById(R.id.rightRoot)

        // The sentinels sit at the panel edges. Focus reaching one sets the explicit neighbour and
        // animates a full replace from the current fraction.
        focusBottom.run {
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    nextSection = getActiveSection() + 1
                    replaceAnimator.cancel()
                    replaceAnimator.setFloatValues(replaceFraction, -1f)
                    replaceAnimator.start()
                }
            }
            isFocusable = getActiveSection() < sections.lastIndex
        }
        focusTop.run {
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    nextSection = getActiveSection() - 1
                    replaceAnimator.cancel()
                    replaceAnimator.setFloatValues(replaceFraction, 1f)
                    replaceAnimator.start()
                }
            }
            isFocusable = getActiveSection() > 0
        }
        rightRoot.run {
            val activeSection = getActiveSection()
            items.clear()
            // Row ids are index times 100, and the row for the active section starts selected.
            sections.forEachIndexed { i, it ->
                items.add(
                    RootRight.RowItem(
                        (i * 100).toLong(),
                        activeSection == i, true,
                        it.title, it.idleIcon, it.activeIcon
                    )
                )
            }
            updateItems(transition = false)
            // Menu focus and its own open callback both drive the widening animation.
            setOnFocusChangeListener { _, hasFocus -> setRootOpen(hasFocus) }
            setOnOpen { setRootOpen(it) }
            // Clicking another row targets that section directly. The direction is -1 for a later
            // index and 1 for an earlier one, so the replacer slides in from the matching side.
            setOnClick {
                if (getActiveSection() != it) {
                    ItemAdapterBase.selectItem(this, it)
                    nextSection = it
                    replaceAnimator.run {
                        cancel()
                        setFloatValues(
                            replaceFraction, if (getActiveSection() < it) -1f else 1f
                        )
                        start()
                    }
                }
            }
        }
    }

    /**
     * Only the bottom system inset is used, and the insets are passed on unchanged.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        bottomInset = insets.systemWindowInsetBottom
        return insets
    }

    /**
     * Interprets drags and flings over the panel as vertical section switching.
     */
    inner class GestureHandler : GestureDetector.SimpleOnGestureListener() {

        /**
         * Действия:
         * - отменить анимацию позиции пастера, если запущена
         * - установить флаг эвента в состояние по-умолчанию
         * */
        private var scrollState = 0 // 0 is default, 1 is vertical scrolling started, 2 is horizontal scrolling started
        /**
         * Returning true keeps the detector tracking the gesture. Stopping the layout's running
         * animation lets a drag take over from its current position.
         */
        override fun onDown(ev: MotionEvent): Boolean {
            nextSection = null
            ev.rawY
            scrollState = 0
            postersLayout?.animate()?.cancel()
            return true
        }

        /**
         * In stat mode scrolling is left to children. The first scroll event fixes the axis for
         * the whole gesture, and only a vertical gesture is consumed.
         */
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val result = postersLayout
            return if (result != null && result.statMode) false else {
                if (scrollState == 0) {
                    when {
                        abs(distanceX) < abs(distanceY) -> {
                            replaceAnimator.cancel()
                            scrollState = 1
                        }
                        else -> scrollState = 2
                    }
                }
                when (scrollState) {
                    1 -> {
                        when {
                            // While the layout still carries an inset shift and no switch is in
                            // progress, the drag moves the layout itself instead of starting a
                            // switch.
                            replaceFraction == 0f &&
                                    postersLayout?.translationY != 0f ->
                                (postersLayout ?: return true).run {
                                    translationY -= distanceY
                                }
                            else -> {
                                // distanceY is positive when the finger moves up, so an upward
                                // drag makes the fraction negative and pulls in the next section.
                                replaceFraction -= distanceY / height
                            }
                        }
                        true
                    }
                    else -> false
                }
            }
        }

        /**
         * Handled only for a vertical gesture. A fast enough fling in the direction already
         * dragged completes the switch and selects the target row ahead of time. Anything else
         * settles back to 0 in 250 ms.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            val result = postersLayout
            return if (result != null && result.statMode) false else {
                if (scrollState == 1) {
                    when {
                        abs(velocityY) > abs(velocityX) -> {
                            when {
                                velocityY > 0f && replaceFraction > 0f -> {
                                    ItemAdapterBase.selectItem(rightRoot, getActiveSection() - 1)
                                    // Speed is floored at four heights per second. Example: height
                                    // 1000, velocity 2000 and fraction 0.25 give max 4000 and 0.75
                                    // * 1000 / 4000 * 1000 = 187.5, rounded to 188 ms.
                                    val maxScrollVelocity = max(abs(velocityY), height * 4f)
                                    with(replaceAnimator) {
                                        setFloatValues(replaceFraction, 1f)
                                        duration = ((1f - replaceFraction) * height / maxScrollVelocity * 1000).roundToLong()
                                        start()
                                    }
                                }
                                velocityY < 0f && replaceFraction < 0f -> {
                                    ItemAdapterBase.selectItem(rightRoot, getActiveSection() + 1)
                                    with(replaceAnimator) {
                                        setFloatValues(replaceFraction, -1f)
                                        duration = abs((-(1f + replaceFraction) * height / (max(abs(velocityY), height * 4f)) * 1000).roundToLong())
                                        start()
                                    }
                                }
                                else -> {
                                    replaceAnimator.run {
                                        setFloatValues(replaceFraction, 0f)
                                        duration = 250
                                        start()
                                    }
                                }
                            }
                        }
                        else -> {
                            replaceAnimator.run {
                                setFloatValues(replaceFraction, 0f)
                                duration = 250
                                start()
                            }
                        }
                    }
                    true
                } else false
            }
        }

        /**
         * A tap leaves stat mode if it is on. Otherwise it requests ScreenState.Section.NONE.
         */
        override fun onSingleTapUp(ev: MotionEvent): Boolean {
            if (postersLayout?.statMode != true) {
                ScreenState.show(ScreenState.Section.NONE)
            } else {
                postersLayout?.statMode = false
            }
            return true
        }
    }

    /**
     * DOWN is always fed so the detector knows the gesture start. A MOVE is taken from children
     * once the detector consumes it, which here means a vertical scroll outside stat mode.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) gestureDetector.onTouchEvent(ev)
        if (ev.action == MotionEvent.ACTION_MOVE && gestureDetector.onTouchEvent(ev)) return true
        return super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gestureDetector.onTouchEvent(event)) return true
        // A release the detector did not consume, such as the end of a slow drag, snaps any
        // partial switch back to 0.
        if (event.action == MotionEvent.ACTION_UP) {
            replaceAnimator.run {
                setFloatValues(replaceFraction, 0f)
                duration = 250
                start()
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * If a child throws while being measured, the panel measures as 0x0 instead of failing.
     * Positions are recomputed after every measure.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        try {
            super.onMeasure(widthSpec, heightSpec)
        } catch (e: Exception) {
            setMeasuredDimension(0, 0)
        }
        updateLayoutPositions()
    }

    // Позиционируем элементы
    fun updateLayoutPositions() {
        // The stat-mode offset grows with statModeFraction, up to rMargin.
        val statShift = postersLayout?.run {
            when {
                statModeFraction > 0f || statMode -> rMargin * statModeFraction
                else -> 0f
            }
        } ?: 0f

        // Example: openWidth 300, closeWidth 100 and rootFraction 0.5 give a shift of 100. The
        // layouts move 100 left, plus rMargin * (1 - statModeFraction) in stat mode.
        var shift = (rightRoot.openWidth - rightRoot.closeWidth) * rootFraction

        rightRoot.apply {
            // Example: measured width 400, openFraction 0.5 and measuredWidth equal to closeWidth
            // give 200 plus statShift.
            translationX = (measuredWidth * (1f - openFraction)) + (
                    if (measuredWidth != closeWidth) (openWidth - closeWidth) * (1f - rootFraction)
                    else 0f
                    ) + statShift
        }

        postersLayout?.run {
            when {
                statModeFraction > 0f || statMode ->
                    shift += rMargin * (1f - statModeFraction)
            }
            translationX = -shift
        }
        // The replacer takes the same horizontal offset so both stay aligned during a switch.
        replacer?.translationX = -shift
    }

    /**
     * Assumes the page LiveData already holds a value. A null value throws here.
     */
    fun getActiveSection(): Int = ScreenState.right.page.value!!.first.run {
        sectionIndex(this)
    }

    /**
     * Refuses focus in touch mode. Otherwise the active layout takes focus.
     */
    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?) =
        when {
            isInTouchMode -> false
            else -> when (postersLayout) {
                null -> super.requestFocus(direction, previouslyFocusedRect)
                else -> postersLayout!!.requestFocus(direction, previouslyFocusedRect)
            }
        }

    /**
     * Writes the page string with a null payload, which triggers sectionObserver. Indices out of
     * the known range become "profile".
     */
    fun setActiveSection(section: Int) {
        ScreenState.right.page.setValue(
            Pair(
                when {
                    Auth.currentAccount?.isPremium == true ->
                        when (section) {
                            1 -> "services"
                            2 -> "devices"
                            else -> "profile"
                        }
                    else ->
                        when (section) {
                            1 -> "bill"
                            2 -> "services"
                            3 -> "devices"
                            else -> "profile"
                        }
                }, null
            )
        )
    }
}
