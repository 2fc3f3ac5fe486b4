/*
 * Base FrameLayout for a right-side panel form that hosts a poster view and animates between
 * closed and opened states. Setting mOpen drives mOpenFraction, through a 250 ms ValueAnimator
 * when the form is visible or directly otherwise. Each fraction change fires the subclass hooks,
 * recomputes rects and redraws. mCompactFraction blends the visible width from the poster's width
 * up to the full 560dp width and is pushed down to the poster. The FormRectF bounds call the
 * form's updatePositions whenever they change, so subclass layout follows rect updates.
 */
package tv.zaltato.android.v2.ui.right

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.ui.right.social.SocialPoster

abstract class RightFormAbstract @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    val mDp: Float
    protected val mColorBack: Int
    protected val mColorBar: Int
    protected val mColorFooter: Int

    protected val mPaint: Paint
    protected val mTextHeight16: Int

    protected val mRectFVisibleTop: FormRectF
    protected val mRectFVisibleBottom: FormRectF
    protected val mRectF: RectF
    protected val mRect: Rect

    private val mWidth: Int
    private val mHeight: Int

    private var mParentWidth: Int = 0
    private val mOpenAnimator: ValueAnimator

    /**
     * Replacing the poster detaches the old one and clears its click listener. It then moves the
     * new one into this form at an 8dp inset, copies the focus and compact state, and lays out
     * again. A poster that is not a SocialPoster gets a click handler. In compact mode the handler
     * selects the right panel and leaves compact mode 300 ms later; otherwise it toggles mOpen.
     */
    internal open var mPoster: Poster? = null
        set(value) {
            field?.also {
                it.setOnClickListener(null)
                removeView(it as View?)
            }
            field = value

            value?.also {
                val view = it as View
                (view.parent as? ViewGroup)?.removeView(view)
                addView(view)
                it.x = mDp * 8
                it.y = mDp * 8
                it.mFocused = mFocused
                it.mCompactFraction = mCompactFraction
                if (it !is SocialPoster) {
                    it.setOnClickListener {
                        if (UiDriver.compactMode) {
                            UiDriver.selectedPanel = UiDriver.Panels.RIGHT
                            postDelayed({ UiDriver.compactMode = false }, 300)
                        } else {
                            mOpen = !mOpen
                        }
                    }
                }
            }
            updatePositions()
        }

    protected val mShadow: Bitmap

    var openListener: OpenListener? = null

    internal var mVisible: Boolean = false

    protected var mAnalyticsName = ""

    /**
     * Cancelling first stops a running animation from overwriting the new target. The animator
     * starts from the current fraction, so reversing mid-way continues smoothly: closing at 0.6
     * animates 0.6 to 0. While not visible, the fraction jumps straight to 0 or 1.
     */
    internal var mOpen: Boolean = false
        set(value) {
            if (value != field) {
                field = value
                mOpenAnimator.cancel()
                if (mVisible) {
                    mOpenAnimator.setFloatValues(mOpenFraction, if (value) 1f else 0f)
                    mOpenAnimator.start()
                } else {
                    mOpenFraction = if (value) 1f else 0f
                }
                updatePositions()
            }
        }

    /**
     * The edge hooks run while the field still holds the old value, and notifyOpenChange runs
     * after it holds the new one. Opening 0 to 1 fires notifyOpen(true) on the first frame and
     * notifyPostOpen at 1. Closing fires notifyPreClose first and notifyOpen(false) at 0. An
     * instant jump from 0 to 1 fires notifyOpen(true) and notifyPostOpen in a single set.
     */
    protected var mOpenFraction: Float = 0f
        set(value) {
            if (value != field) {
                // Leaving 0 means the form starts opening; leaving 1 means it starts
                // closing.
                if (field == 0f) {
                    notifyOpen(true)
                }
                if (value == 0f) {
                    notifyOpen(false)
                }
                if (field == 1f) {
                    notifyPreClose()
                }
                if (value == 1f) {
                    notifyPostOpen()
                }
                field = value
                updateRect()
                invalidate()
                notifyOpenChange(fraction = value)
            }
        }

    /**
     * 0 shows only the poster's width and 1 the full form width (see visibleWidth). The value is
     * mirrored onto the poster.
     */
    open var mCompactFraction: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                mPoster?.mCompactFraction = value
                updateRect()
                invalidate()
            }
        }

    private var mFocused: Boolean = false
        set(value) {
            if (field != value) {
                field = value
            }
        }

    /**
     * Subclasses override this with their height when opened; the base form reports 0.
     */
    open val openedHeight: Int
        get() = 0

    init {
        val resources = context.resources
        // Pixels per dp; every size in this class is a multiple of it.
        mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        mColorBack = ContextCompat.getColor(context, R.color.blue_grey_700)
        mColorBar = ContextCompat.getColor(context, R.color.blue_grey_600)
        mColorFooter = ContextCompat.getColor(context, R.color.blue_grey_900)

        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.setTypeface(Typefaces.getTypefase(true))
        mPaint.setTextSize(16 * mDp)
        val rect = Rect()
        // Height of the glyph "0" at 16dp, kept as the text height measure for this font size.
        mPaint.getTextBounds("0", 0, 1, rect)
        mTextHeight16 = rect.height()

        mRectFVisibleTop = FormRectF(this)
        mRectFVisibleBottom = FormRectF(this)
        mRectF = RectF()
        mRect = Rect()

        // The form fills its parent's height and has a fixed width of 560dp.
        mHeight = ViewGroup.LayoutParams.MATCH_PARENT
        mWidth = (560 * mDp).toInt()

        mOpenAnimator = ValueAnimator()

        layoutParams = ViewGroup.LayoutParams(mWidth, mHeight)

        // Pre-render a small shadow strip that subclasses can stretch when drawing
        mShadow = Bitmap.createBitmap((mDp * 10).toInt(), (mDp * 4).toInt(), Bitmap.Config.ARGB_8888)
        mShadow.eraseColor(0)
        val canvas = Canvas(mShadow)

        // The drawn rect lies just above the bitmap, from -10 to 0, so only its shadow, offset 1dp
        // down, lands inside. With mDp=2 the bitmap is 20x8 px and the blur radius is 6 px.
        mPaint.setShadowLayer(canvas.height - mDp, 0f, mDp, 0xFF000000.toInt())
        mRectF.set(0f, -10f, canvas.width.toFloat(), 0f)
        canvas.drawRect(mRectF, mPaint)
        mPaint.clearShadowLayer()

        mOpenAnimator.duration = 250
        mOpenAnimator.interpolator = AccelerateDecelerateInterpolator()

        // Every animation frame goes through the mOpenFraction setter, so the hooks and redraws
        // fire from there.
        mOpenAnimator.addUpdateListener { animation ->
            mOpenFraction = animation.animatedValue as Float
        }
        // Turning off clipping lets children, such as the poster, draw outside this view's bounds.
        clipChildren = false
        clipToPadding = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        updateRect()
        updatePositions()

        // Listeners get a fresh report only when the height changes, with the new height and the
        // current fraction.
        if (oldh != h) {
            notifyOpenChange(h, mOpenFraction)
        }
    }

    override fun setX(x: Float) {
        Log.e(javaClass.simpleName, "setX $x")
        super.setX(x)
    }

    override fun onAttachedToWindow() {
        // ViewGroups skip onDraw by default; this turns drawing on for the form.
        setWillNotDraw(false)
        super.onAttachedToWindow()
        mParentWidth = (parent as View).width
    }

    /**
     * With a poster 200 px wide, mWidth 1120 and a compact fraction of 0.5, the result is 200 +
     * 920 × 0.5 = 660. With no poster, it is mWidth × fraction.
     */
    val visibleWidth: Float
        get() {
            val posterWidth = mPoster?.width?: 0
            return posterWidth + (mWidth - posterWidth) * mCompactFraction
        }

    open fun setAnalyticsName(analyticsName: String) {
        mAnalyticsName = analyticsName
    }

    /**
     * A touch inside either visible rect is consumed here and does not fall through to views
     * behind the form.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (mRectFVisibleBottom.contains(event.x, event.y) || mRectFVisibleTop.contains(event.x, event.y)) {
            true
        } else super.onTouchEvent(event)
    }

    protected open fun updateRect() {

    }

    /**
     * This runs on poster changes, on open toggles, on size changes and on every FormRectF bounds
     * change, so it must tolerate repeated calls.
     */
    abstract fun updatePositions()
    abstract fun notifyOpen(state: Boolean)
    // fraction: 0 - closed, 1 - opened
    abstract fun notifyOpenChange(h: Int = height, fraction: Float = mOpenFraction)
    abstract fun notifyPostOpen()
    abstract fun notifyPreClose()


    fun setPoster(poster: Poster) {
        mPoster = poster
    }

    // Horizontal center of the focused poster, or of the whole form otherwise
    val focusX: Float
        get() {
            // The poster's x is relative to this form, so the form's own x is added.
            return if (mPoster != null && mPoster!!.mFocused) {
                x + mPoster!!.x + mPoster!!.width / 2
            } else {
                x + width / 2
            }
        }

    /**
     * The base form stores only the state; x and y are left for subclasses.
     */
    open fun setFocused(state: Boolean, x: Float = -1f, y: Float = -1f) {
        mFocused = state
    }

    override fun isFocused(): Boolean = mFocused

    protected open fun drawFooter(canvas: Canvas, rectF: RectF) {

    }

    interface OpenListener {
        fun onFormOpen(state: Boolean)
        fun onFormOpenChange(top: Float, bottom: Float, fraction: Float)
        fun onFormPostOpen()
        fun onFormPreClose()
    }

    // Calls updatePositions() of the owning form whenever the bounds change
    class FormRectF : RectF {
        private val rfa: RightFormAbstract

        constructor(rfa: RightFormAbstract) : super() {
            this.rfa = rfa
        }

        constructor(rfa: RightFormAbstract, left: Float, top: Float, right: Float, bottom: Float) : super(left, top, right, bottom) {
            this.rfa = rfa
        }

        constructor(rfa: RightFormAbstract, r: RectF) : super(r) {
            this.rfa = rfa
        }

        constructor(rfa: RightFormAbstract, r: android.graphics.Rect) : super(r) {
            this.rfa = rfa
        }

        override fun set(src: android.graphics.Rect?) {
            // The change must be computed before super.set; afterwards the fields would already
            // equal the source. A null source always counts as a change.
            val changed = src == null || left != src.left.toFloat() || top != src.top.toFloat() || right != src.right.toFloat() || bottom != src.bottom.toFloat()

            super.set(src)

            if (changed) {
                // This runs after super.set, so updatePositions sees the new bounds.
                rfa.updatePositions()
            }
        }

        override fun set(src: RectF?) {
            // The change is compared before copying, for the same reason as the Rect overload; a
            // null source also counts as a change.
            val changed = src == null || left != src.left || top != src.top || right != src.right || bottom != src.bottom

            super.set(src)

            if (changed) {
                rfa.updatePositions()
            }
        }

        override fun set(left: Float, top: Float, right: Float, bottom: Float) {
            // Setting identical coordinates skips updatePositions; this keeps repeated layout
            // passes from looping through the callback.
            val changed = left != this.left || top != this.top || right != this.right || bottom != this.bottom

            super.set(left, top, right, bottom)

            if (changed) {
                rfa.updatePositions()
            }
        }
    }
}
