/*
 * A card for a horizontal list that animates between a small closed size and a larger open size,
 * and between unselected and selected looks, drawing its own background and ripple. Two
 * ValueAnimators drive mOpenFraction and mSelectedFraction, and their setters call invalidate,
 * which recomputes the visible rect, alpha and on-screen position. While opening starts, the card
 * leaves its holder and is re-added to the container three levels up, following list scroll there.
 * When it is fully closed, it goes back into that holder. Logical coordinates live in mX/mY, and
 * the overridden setX/setY add offsets derived from both fractions.
 */
package tv.zaltato.android.v2.ui.right

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.JvmOverloads

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.common.RippleDrawable
import tv.zaltato.android.v2.utils.V2Helper

abstract class RightRowCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                      defStyleAttr: Int = 0) :
	FrameLayout(context, attrs, defStyleAttr) {

	/**
	 * Pixels per dp, used to scale every size below.
	 */
	internal val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1F,
		context.resources.displayMetrics)
	/**
	 * Computed on first read from getOpenPair, with a width of 0 meaning not yet computed; a
	 * subclass returning width 0 gets it recomputed on every read.
	 */
	var mSizeOpen: Pair<Int, Int> = Pair(0, 0)
		get() {
			if (field.first == 0) field = getOpenPair()
			return field
		}
	protected var mSizeClose: Pair<Int, Int> = Pair(0, 0)
		get() {
			if (field.first == 0) field = getClosePair()
			return field
		}
	protected val mTextHeight14: Int
	protected val mTextHeight16: Int

	internal val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		textSize = mDp * 16
		typeface = Typefaces.getTypefase(true)
	}

	/**
	 * Measures the height of a "0" glyph at 16dp and 14dp; the paint is left at 14dp afterwards.
	 */
	init {
		val rect = Rect()
		mPaint.getTextBounds("0", 0, 1, rect)
		mTextHeight16 = rect.height()
		mPaint.textSize = mDp * 14
		mPaint.getTextBounds("0", 0, 1, rect)
		mTextHeight14 = rect.height()
	}

	protected val mColorSelected = ContextCompat.getColor(context, R.color.cyan_700)
	protected val mColorSelectedOpen = ContextCompat.getColor(context, R.color.cyan_800)
	protected val mColor = ContextCompat.getColor(context, R.color.blue_grey_800)
	protected val mColorOpen = ContextCompat.getColor(context, R.color.blue_grey_900)
	protected val mColorFocus = ContextCompat.getColor(context, R.color.hover_light)
	protected val mColorFocusDark = ContextCompat.getColor(context, R.color.hover)

	private val mRect = Rect()
	protected val mRectVisible = RectF()

	private val mSelectedAnimator by lazy {
		ValueAnimator().apply {
			addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
				override fun onAnimationUpdate(animation: ValueAnimator) {
					mSelectedFraction = animation.animatedValue as Float
				}
			})
		}
	}

	protected open fun onPreOpen(isFocus: Boolean) {}
	protected open fun onOpen(isFocus: Boolean) {}
	protected open fun onClose() {}
	protected open fun onPreClose() {}

	/**
	 * Redraws only when the value really changes.
	 */
	protected open var mSelectedFraction: Float = 0f
		set(value) {
			if (field != value) {
				field = value
				invalidate()
			}
		}

	/**
	 * The hooks fire on edges of the old value, so field must stay unassigned until the end:
	 * onPreOpen when leaving 0 while opening, onOpen on reaching 1, onPreClose when leaving 1
	 * while closing, onClose on reaching 0.
	 */
	protected open var mOpenFraction: Float = 0f
		set(value) {
			if (field != value) {
				if (mOpen && value == 1f) onOpen(mFocus)
				if (!mOpen && field == 1f) onPreClose()
				if (mOpen && field == 0f) {
					onPreOpen(mFocus)
					// Assumes the chain card → holder → RecyclerView → row container.
					val mPanel: ViewParent? = mMasterParent?.parent?.parent
					if (mPanel is ViewGroup) {
						// Take the card out of its holder and put it into the row container above the list
						val mRightRow: ViewGroup = parent.parent.parent as ViewGroup
						// Assigning mRecyclerView also registers the scroll listener.
						mRecyclerView = parent.parent as RecyclerView
						mHolder = parent as ViewGroup
						mHolder?.removeView(this)
						if (mRecyclerView != null) {
							// Converts the holder-relative position into row-container coordinates
							// by adding the holder and list offsets.
							y = (mHolder?.y
								?: 0f) + (mRecyclerView?.y ?: 0f)
							x = (mHolder?.x
								?: 0f) + (mRecyclerView?.x ?: 0f)
						}
						layoutParams.width = mSizeOpen.first
						layoutParams.height = mSizeOpen.second
						// If the last child is already a card, this one is inserted below it, so
						// that card stays drawn on top.
						if (mRightRow.getChildAt(mRightRow.childCount - 1) is RightRowCard) {
							mRightRow.addView(this, mRightRow.childCount - 1)
						} else {
							mRightRow.addView(this)
						}
					}
				}
				// Raised above its siblings once it is half open.
				if (value >= 0.5f && field < 0.5f) bringToFront()
				if (!mOpen && value == 0f) {
					onClose()
					// Returns the card to its saved holder at closed size and origin, clearing the
					// holder first; nulling mRecyclerView drops the scroll listener.
					if (this.parent != mMasterParent) {
						val mPanel = mHolder
						val mRightRow: ViewGroup = parent as ViewGroup
						mRightRow.removeView(this)
						layoutParams.width = mSizeClose.first
						layoutParams.height = mSizeClose.second
						y = 0f
						x = 0f
						mPanel?.removeAllViews()
						mPanel?.addView(this)
						mHolder = null
						mRecyclerView = null
					}
				}
				field = value
				invalidate()
			}
		}

	abstract fun getData(): Any?

	interface OnSelectCardListener {
		fun onSelectCard()
	}

	/**
	 * Each change restarts the animator from the current fraction, so reversing mid-way continues
	 * smoothly; opening takes 280 ms and closing 180 ms.
	 */
	private var mOpen: Boolean = false
		set(value) {
			if (field != value) {
				field = value
				mOpenAnimator.cancel()
				mOpenAnimator.setFloatValues(mOpenFraction, (if (value) 1f else 0f))
				mOpenAnimator.duration = (if (value) 280 else 180).toLong()
				mOpenAnimator.start()
			}
		}

	var mMasterParent: ViewGroup? = null
	internal var mHolder: ViewGroup? = null
	/**
	 * Shifts the logical x against the scroll distance so a lifted card tracks its holder.
	 */
	private val scrollListener = object : RecyclerView.OnScrollListener() {
		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			super.onScrolled(recyclerView, dx, dy)
			x = mX - dx
		}
	}
	/**
	 * Moves the scroll listener from the old list to the new one.
	 */
	internal var mRecyclerView: RecyclerView? = null
		set(value) {
			mRecyclerView?.removeOnScrollListener(scrollListener)
			field = value
			value?.addOnScrollListener(scrollListener)
		}

	private val mOpenAnimator: ValueAnimator by lazy {
		ValueAnimator().apply {
			addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
				override fun onAnimationUpdate(animation: ValueAnimator) {
					mOpenFraction = animation.animatedValue as Float
				}
			})
		}
	}

	var position = -1

	protected open fun getClosePair() = Pair(
		(160 * mDp).toInt(),
		(96 * mDp).toInt()
	)

	protected open fun getOpenPair() = Pair(
		(296 * mDp).toInt(),
		(168 * mDp).toInt()
	)

	private val mRipple = RippleDrawable(context) {
		invalidate()
	}

	init {
		// Starts at the closed size.
		layoutParams = ViewGroup.LayoutParams(mSizeClose.first, mSizeClose.second)
		isClickable = true
	}

	override fun onAttachedToWindow() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
			super.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
		// Lets onDraw run for this FrameLayout.
		super.setWillNotDraw(false)
		super.onAttachedToWindow()
	}

	/**
	 * Interpolates the visible rect between the two sizes; at density 1 with mOpenFraction 0.5 it
	 * gives 160+136×0.5=228 by 96+72×0.5=132. Re-applying x and y updates the fraction-based
	 * offsets. Alpha ranges from 0.7 to 1.0 by the larger of the two fractions.
	 */
	override fun invalidate() {
		mRectVisible.set(
			0f,
			0f,
			(mSizeClose.first + (mSizeOpen.first - mSizeClose.first) * mOpenFraction).toInt().toFloat(),
			(mSizeClose.second + (mSizeOpen.second - mSizeClose.second) * mOpenFraction).toInt().toFloat()
		)
		x = mX
		y = mY
		super.setAlpha(mSelectedFraction.coerceAtLeast(mOpenFraction) * .3f + .7f)
		super.invalidate()
	}

	override fun onDraw(canvas: Canvas) {
		mPaint.color = backColor
		canvas.drawRect(mRectVisible, mPaint)
		// The clip keeps the ripple and the children inside the animated rect.
		canvas.clipRect(mRectVisible)
		drawRipple(canvas)
		super.onDraw(canvas)
	}

	protected fun drawRipple(canvas: Canvas) {
		mRipple.bounds = canvas.clipBounds
		mRipple.draw(canvas)
	}

	/**
	 * Chooses between the closed and open colour pairs by mOpenFraction, each pair resolved by
	 * mSelectedFraction through V2Helper.getColorDiff.
	 */
	protected val backColor: Int
		get() = V2Helper.getColorDiff(
			mOpenFraction,
			V2Helper.getColorDiff(mSelectedFraction, mColor, mColorSelected),
			V2Helper.getColorDiff(mSelectedFraction, mColorOpen, mColorSelectedOpen)
		)

	private var mX = 0f
	/**
	 * Shifts the drawn position left by the extra width times (1 − selected). For example, when
	 * fully open and unselected at density 1, it shifts 296−160=136 px, so the card grows
	 * leftward, and it grows rightward when selected.
	 */
	override fun setX(x: Float) {
		mX = x
		super.setX(mX - (mRectVisible.width() - mSizeClose.first) * (1 - mSelectedFraction))
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		x = mX
	}

	/**
	 * Returns the logical x, not the drawn one; contains uses super.getX for the drawn one.
	 */
	override fun getX() = mX

	private var mY = 0f
	override fun setY(y: Float) {
		mY = y
		// Lifts the card by (half the height difference − 8dp) × open fraction; at density 1 that
		// is 72/2−8=28 px when fully open.
		super.setY(mY - (((mSizeOpen.second - mSizeClose.second) / 2) - mDp * 8) * mOpenFraction)
	}

	override fun getY() = mY

	override fun performClick(): Boolean {
		mRipple.onClick()
		return super.performClick()
	}

	/**
	 * Hit test in the coordinates of the nearest RightPanel ancestor, or the root, after
	 * subtracting the accumulated offsets of the ancestors in between.
	 */
	fun contains(x: Float, y: Float): Boolean {
		getParentCoords(parent as View?).apply {
			return mRectVisible.contains(x - super.getX() - this.x, y - super.getY() - this.y)
		}
	}

	/**
	 * Stops at null or at RightPanel, and the panel's own offset is not added.
	 */
	private fun getParentCoords(parent: View?): Point {
		if (parent == null || parent is RightPanel) return Point(0, 0)
		return Point(parent.x.toInt(), parent.y.toInt()).apply {
			val parentCoords = getParentCoords(parent.parent as View?)
			x += parentCoords.x
			y += parentCoords.y
		}
	}

	override fun dispatchTouchEvent(event: MotionEvent): Boolean {
		mRipple.onTouch(this, event)
		if (event.action != MotionEvent.ACTION_DOWN) return super.dispatchTouchEvent(event)
		super.dispatchTouchEvent(event)
		// Always claims ACTION_DOWN, so the card gets the rest of the gesture even if no child
		// handles it.
		return true
	}

	var mSelected = false
		set(value) {
			if (field != value) {
				field = value
				// Animates only when V2Helper.checkVisibility passes; otherwise it jumps straight
				// to the end value.
				if (V2Helper.checkVisibility(this)) {
					mSelectedAnimator.cancel()
					mSelectedAnimator.setFloatValues(mSelectedFraction, (if (!value) 0f else 1f))
					mSelectedAnimator.start()
				} else mSelectedFraction = (if (!value) 0f else 1f)
			}
		}

	private var mFocus = false
	fun setOpen(state: Boolean, focus: Boolean = false) {
		// Focus is stored first because setting mOpen starts the animation whose hooks read it.
		mFocus = focus
		mOpen = state
	}

	var onSelectCardListener: OnSelectCardListener? = null

	/**
	 * Moves the logical x to toX while setting the selected fraction from the animation's
	 * progress. On end it removes its own listeners, then calls withEnd.
	 */
	fun selectAnimate(toX: Float, selectState: Boolean, duration: Long, withEnd: () -> Unit) {
		ValueAnimator.ofFloat(x, toX).apply {
			addUpdateListener { animation ->
				mSelectedFraction = if (selectState) animation.animatedFraction else 1 - animation.animatedFraction
				x = animation.animatedValue as Float
			}
			addListener(object : Animator.AnimatorListener {
				override fun onAnimationRepeat(animation: Animator?) {}
				override fun onAnimationCancel(animation: Animator?) {}
				override fun onAnimationStart(animation: Animator?) {}
				override fun onAnimationEnd(animation: Animator?) {
					removeAllUpdateListeners()
					removeAllListeners()
					withEnd()
				}
			})
			this.duration = duration
			start()
		}
	}
}
