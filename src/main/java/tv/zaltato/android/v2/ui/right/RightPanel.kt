/*
 * Slides a panel in from the right edge of its parent and hosts one RightDriver at a time, chosen
 * by replace() from the id of a button view. Lifecycle hooks (attach, open, close, detach) pass
 * visibility, compact fraction and focus down to the current driver. Assigning a new driver
 * finalizes the previous one. Key events go first to the focused driver and then to the buttons
 * row, and DPAD up/down moves focus between those two. Compact mode is a fraction from 1 (full) to
 * 0 (compact) that is animated while visible and set at once while hidden.
 */
package tv.zaltato.android.v2.ui.right

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.UiDriverObserver
import tv.zaltato.android.v2.ui.common.Panel
import tv.zaltato.android.v2.ui.right.balance.BalanceDriver
import tv.zaltato.android.v2.ui.right.devices.DevicesDriver
import tv.zaltato.android.v2.ui.right.services.ServicesDriver
import tv.zaltato.android.v2.ui.right.social.SocialDriver

class RightPanel @JvmOverloads constructor(
		context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
		Panel(context, attrs, defStyleAttr), UiDriverObserver,
		Data.DataChannelObserver {

	/**
	 * The setter keeps the current driver's visibility in step with the panel.
	 */
	private var mVisible = false
		set(value) {
			field = value
			mDriver?.mVisible = value
		}
	private var mCompact = false
	private var compactW = -1
	private var compactH = -1

	/**
	 * 0 means compact and 1 means full. The setter forwards only real changes, so animator frames
	 * that repeat a value don't reach the driver.
	 */
	private var mCompactFraction = 0f
		set(value) {
			if (value != field) {
				field = value
				mDriver?.mCompactFraction = value
			}
		}
	private val mCompactAnimator = ValueAnimator()
	private lateinit var mContainer: FrameLayout

	private var parentView: ViewGroup? = null
	private var mDriver: RightDriver? = null
		/**
		 * Any assignment, including null on detach, calls finalize() on the driver being replaced
		 * before storing the new one.
		 */
		private set(value) {
			field?.finalize()
			field = value
		}

	private lateinit var mButtons: RightButtonsLayout

	init {
		mCompactAnimator.duration = 250L
		mCompactAnimator.interpolator = AccelerateDecelerateInterpolator()
		mCompactAnimator.addUpdateListener { animator ->
			mCompactFraction = animator.animatedValue as Float
		}
	}

	override var mFocused = false
		set(value) {
			if (field != value) {
				field = value
				// Losing focus clears both the driver and the buttons. Gaining focus is routed in
				// onUiChangeFocus, which picks the target.
				if (!field) {
					mDriver?.mFocused = false
					mButtons.setFocus(false)
				}
			}
		}

	override fun onUiChangeFocus(oldView: View?, newView: View?) {
		if (newView == this) {
			mFocused = true
			// Coming from RightRoot with last focus position 0 puts focus on the buttons, entering
			// from the right. Any other source gives focus to the driver.
			if (oldView is RightRoot && oldView.getLastFocusPosition() == 0) {
				mButtons.setFocus(true, View.FOCUS_RIGHT)
			} else {
				mDriver?.mFocused = true
			}
		} else {
			mFocused = false
		}
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		mContainer = findViewById(R.id.container)
		mContainer.clipChildren = false
		mContainer.addOnLayoutChangeListener { _, left, top, right, bottom,
		                                       oldLeft, oldTop, oldRight, oldBottom ->
			val w: Int = right - left
			val h: Int = bottom - top
			// Only a real change in width or height is forwarded, so a relayout at the same size
			// doesn't resize the driver.
			if (oldBottom - oldTop != h || oldRight - oldLeft != w) {
				mDriver?.onSizeChange(w, h)
			}
		}
		mButtons = findViewById(R.id.buttonsLayout)
	}

	override fun onOpen() {
		mVisible = true
		// A pending preselect state for this panel is applied before open(), and only when both
		// menu and value are non-null.
		if (UiDriver.preSelectState?.panel == panel) {
			UiDriver.preSelectState!!.run {
				val m = menu
				val v = value
				if (m != null && v != null) {
					mDriver?.onPreSelectState(m, v)
				}
			}
		}
		mDriver?.open()
		super.onOpen()
	}

	override fun onClose() {
		mVisible = false
		mDriver?.close()
		super.onClose()
	}

	override fun onPostOpen() {
		// postOpen is skipped while a compact animation is between its end values.
		if (mCompactFraction == 0f || mCompactFraction == 1f) {
			mDriver?.postOpen()
		}
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		invalidate()
	}

	override fun setCompactMode(value: Boolean) {
		if (mCompact != value || compactH <= 0 || compactW <= 0) {
			mCompact = value
			val fraction = if (mCompact) {
				0f
			} else {
				1f
			}
			if (mVisible) {
				// The animation starts from the current fraction, so reversing mid-way continues
				// from where it is without a jump.
				mCompactAnimator.setFloatValues(mCompactFraction, fraction)
				mCompactAnimator.start()
			} else {
				mCompactFraction = fraction
				// While hidden, the fraction jumps straight to its target, and layout is requested
				// only if attached.
				if (attached) requestLayout()
			}
		}

	}

	override val panelPosition: UiDriver.Panels
		get() = UiDriver.Panels.RIGHT

	var rootWidth: Float = 0f
		set(value) {
			if (field != value) {
				field = value
				updatePosition()
			}
		}

	/**
	 * Buttons fade with the open fraction. Example: parent 1920, width 600, visibleWidth 100,
	 * rootWidth 0, fraction 0.5 gives x = 1920 - (600 - 50 + 0) = 1370. At fraction 0 the panel
	 * sits at x = parent width, fully off-screen to the right.
	 */
	override fun updatePosition() {
		mButtons.alpha = uiOpenFraction

		x = if (uiOpenFraction == 0f) {
			parentView?.width?.toFloat() ?: 0f
		} else {
			parentView?.let {
				it.width - (width -
						visibleWidth * (1 - uiOpenFraction) +
						rootWidth * uiOpenFraction)
			} ?: 0f
		}

	}

	private val visibleWidth: Float
		get() = mDriver?.visibleWidth ?: 0f

	override fun onAttachedToWindow() {
		parentView = parent as ViewGroup
		// The observer is registered here and removed on detach. The immediate call only syncs
		// with the active channel, which this class ignores.
		Data.getInstance().registerChannelObserver(this)
		onDataChannelChangeActive(
			Data.getInstance().activeChannel,
			Data.getInstance().activePosition
		)
		// Applies the global compact mode at attach, so the fraction matches before the first
		// layout.
		setCompactMode(UiDriver.compactMode)
		super.onAttachedToWindow()
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		parentView = null
		// Nulling the driver finalizes it through the setter.
		mDriver = null
		Data.getInstance().unregisterChannelObserver(this)
		removeAllViews()
	}

	override fun onDataChannelChangeActive(channel: Channel?, position: Int) {
		// ignore
	}

	override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
		// Order: the focused driver first, then the focused buttons, then the DPAD focus moves
		// below, and only then super.
		if (mDriver != null && mDriver!!.mFocused) {
			if (mDriver!!.onKeyDown(keyCode, keyEvent)) {
				return true
			}
		}
		if (mButtons.mFocused) {
			if (mButtons.onKeyDown(keyCode, keyEvent)) {
				return true
			}
		}
		when (keyCode) {
			KeyEvent.KEYCODE_DPAD_UP -> {
				if (keyEvent.repeatCount == 0) {
					if (mDriver != null && mDriver!!.mFocused) {
						mDriver!!.mFocused = false
						// In compact mode the buttons are entered from the right; otherwise they
						// are entered from the left.
						mButtons.setFocus(true, if (mCompact) {
							View.FOCUS_RIGHT
						} else {
							View.FOCUS_LEFT
						})
						return true
					}
				}
			}
			KeyEvent.KEYCODE_DPAD_DOWN -> {
				if (keyEvent.repeatCount == 0) {
					if (mButtons.mFocused) {
						// DOWN moves focus from the buttons only when a driver exists to receive
						// it.
						if (mDriver != null) {
							mDriver!!.mFocused = true
							mButtons.setFocus(false)
							return true
						}
					}
				}
			}
		}
		return super.onKeyDown(keyCode, keyEvent)
	}

	override fun onKeyUp(keyCode: Int, keyEvent: KeyEvent): Boolean {
		if (mDriver != null && mDriver!!.mFocused) {
			if (mDriver!!.onKeyUp(keyCode, keyEvent)) {
				return true
			}
		}
		if (mButtons.mFocused) {
			if (mButtons.onKeyUp(keyCode, keyEvent)) {
				return true
			}
		}
		return super.onKeyUp(keyCode, keyEvent)
	}

	val mReplaceAnimator = ValueAnimator()
	private var mSelectedIndex = -1

	/**
	 * Returns false and does nothing when index equals the current selection. A higher index
	 * slides the new driver in from below, a lower one from above.
	 */
	fun replace(v: View, index: Int = -1): Boolean {
		if (mSelectedIndex == index) {
			return false
		}

		// Cancelling also fires onAnimationEnd, so a running transition removes its old view and
		// drops its listeners before a new one is set up.
		mReplaceAnimator.cancel()

		val isForward = mSelectedIndex < index

		mSelectedIndex = index

		val old = mDriver

		val driver: RightDriver = when (v.id) {
			R.id.balance -> BalanceDriver(context)
			R.id.services -> ServicesDriver(context)
			R.id.devices -> DevicesDriver(context)
			R.id.social -> SocialDriver(context)
			else -> {
				throw IllegalArgumentException(
					"Not found driver for id=${
						resources.getResourceEntryName(v.id)
					}"
				)
			}
		}

		mDriver = driver

		AppSingleton.sendEvent(
			mDriver?.getAnalyticsName(),
			"menu",
			"select"
		)

		// The new driver gets the panel's current visibility and compact state before it is
		// attached to the container.
		mDriver?.formClose()
		mDriver?.mVisible = mVisible
		mDriver?.mCompactFraction = mCompactFraction

		mDriver?.addView(mContainer)

		if (mVisible) {
			// Example: y 0, height 1080, forward gives h = 1080. The offset runs 0→1080, so the
			// old driver moves 0→-1080 and the new one 1080→0. Backward uses -1080.
			val h = (this.y + this.height) * if (isForward) {
				1
			} else {
				-1
			}

			mDriver?.let { d ->
				d.y = h
			}

			mReplaceAnimator.setFloatValues(0f, h)
			mReplaceAnimator.addUpdateListener { animator ->
				val offset = animator.animatedValue as Float
				old?.y = -offset
				mDriver?.y = h - offset
			}
			mReplaceAnimator.addListener(object : Animator.AnimatorListener {
				override fun onAnimationRepeat(animation: Animator?) {
				}

				override fun onAnimationEnd(animation: Animator?) {
					old?.removeView()
					mDriver?.postOpen()
					// The listeners are removed at the end, so the next replace() doesn't stack a
					// second set on the shared animator.
					mReplaceAnimator.removeAllUpdateListeners()
					mReplaceAnimator.removeAllListeners()
				}

				override fun onAnimationCancel(animation: Animator?) {
				}

				override fun onAnimationStart(animation: Animator?) {
				}
			})
			mReplaceAnimator.interpolator = AccelerateDecelerateInterpolator()
			mReplaceAnimator.start()
		} else {
			// While hidden there is no slide, and the old view is removed at once.
			old?.removeView()
		}
		return true
	}

	private var touchX = 0f
	private var touchY = 0f

	/**
	 * A tap is an UP within the double-tap timeout whose squared travel is under the squared touch
	 * slop. Example: slop 16 with dx = dy = 10 gives 200 < 256, which counts as a tap. The event
	 * is always passed on to super.
	 */
	override fun dispatchTouchEvent(event: MotionEvent): Boolean {
		event.apply {
			when (event.action) {
				MotionEvent.ACTION_DOWN -> {
					touchX = event.x
					touchY = event.y
				}
				MotionEvent.ACTION_UP -> {
					val dx = (event.x - touchX).toInt()
					val dy = (event.y - touchY).toInt()
					val d = dx * dx + dy * dy

					if (event.eventTime - event.downTime < ViewConfiguration.getDoubleTapTimeout()) {
						val vc = ViewConfiguration.get(context)
						if (d < vc.scaledTouchSlop * vc.scaledTouchSlop) {
							mDriver?.onTouchTap(event.x, event.y)
						}
					}
				}
			}
		}
		return super.dispatchTouchEvent(event)
	}

	/**
	 * True while the buttons row, not the driver, holds focus.
	 */
	fun isLastFocusButtons(): Boolean {
		return mButtons.mFocused
	}
}
