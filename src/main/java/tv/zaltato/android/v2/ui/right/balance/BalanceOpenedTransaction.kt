/*
 * Draws one balance transaction as a custom view. The shape points up when direction is 1 and
 * points down with a zigzag top otherwise. It is filled with a gradient whose reach grows with the
 * amount, and shows the amount, a currency word, two icons and a date caption. bind() attaches the
 * transaction, subscribes to its active state and works out the date text and divider.
 * onSizeChanged() builds both paths and mPathHeight, which onDraw depends on. Drawing reuses the
 * single mPaint, so each step sets or restores the paint state it changes.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlin.jvm.JvmOverloads

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.utils.V2Helper

class BalanceOpenedTransaction @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), RightData.BitmapLoadCallback,
		BalanceOpenedContent.Transaction.TransactionObserver {

	/**
	 * Each pair holds the fill color first and the stroke color second, chosen by direction and
	 * type in drawTransaction.
	 */
	private val colorUahUp = Pair(0xB20097A7.toInt(), 0xFF00BCD4.toInt())
	private val colorUahDown = Pair(0xB2FFFFFF.toInt(), 0xDEFFFFFF.toInt())
	private val colorBonusUp = Pair(0xB20288D1.toInt(), 0xFF03A9F4.toInt())
	private val colorBonusDown = Pair(0xB2AFB42B.toInt(), 0xFFCDDC39.toInt())

	private val mPathUp = Path()
	private val mPathDown = Path()
	private val mPathDraw = Path()
	private val mRectF = RectF()
	/**
	 * This must stay above mPaint and mPaintLight, because their initializers read it and Kotlin
	 * runs property initializers in order.
	 */
	private val mDp = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics
	)
	/**
	 * This is the pixel height of the digit "0" at 16dp, measured while mPaint is built. It places
	 * the currency line under the amount.
	 */
	private val mTextHeight16: Int
	private val mPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		typeface = Typefaces.getTypefase(true)
		color = 0xFFFFFFFF.toInt()
		val r = Rect()
		textSize = 16 * mDp
		getTextBounds("0", 0, 1, r)
		mTextHeight16 = r.height()
	}
	/**
	 * This is the pixel height of "0" in the 28dp italic paint. It is used to centre the amount
	 * and to decide whether the full layout fits.
	 */
	private val mTextHeightLight28: Int
	private val mPaintLight: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		typeface = Typefaces.getTypefase(true, Typeface.ITALIC)
		val r = Rect()
		textSize = 28 * mDp
		color = V2Helper.getColor(0.87f, 0xFFFFFFFF.toInt())
		getTextBounds("0", 0, 1, r)
		mTextHeightLight28 = r.height()
	}
	private var mDateText: String = ""
	private var mGroup: Boolean = false
	/**
	 * This holds spacing in dp set by bind(), either 0, 8, 16 or 24. getDivider() converts it to
	 * pixels.
	 */
	private var mDivider: Int = 0

	private var mPathHeight = 0f
	private var mPathWidth = 0f

	private var mTransaction: BalanceOpenedContent.Transaction? = null

	init {
		// The default width is 100dp at full parent height. Paths are rebuilt from the real size
		// in onSizeChanged.
		layoutParams = ViewGroup.LayoutParams((100 * mDp).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
	}

	override fun onTransactionActive(state: Boolean) {
		// The running fade is cancelled first so a quick toggle does not finish on an outdated
		// alpha.
		animate().cancel()
		animate().alpha(if (state) 1f else 0.3f).start()
	}

	override fun onLoadBitmap(string: String, bitmap: Bitmap) {
		// This view passes itself as the callback to getTransactionBitmap, so a finished load
		// triggers a redraw that asks for the bitmap again.
		invalidate()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		mTransaction?.also { drawTransaction(canvas, it) }
	}

	private fun drawTransaction(canvas: Canvas, transaction: BalanceOpenedContent.Transaction) {
		// A non-zero transaction color replaces only the fill. The stroke color always comes from
		// the palette.
		val colors = if (transaction.color == 0) {
			if (transaction.direction == 1) {
				if (transaction.type == 1) colorUahUp
				else colorBonusUp
			} else {
				if (transaction.type == 1) colorUahDown
				else colorBonusDown
			}
		} else {
			val shadow =
				if (transaction.direction == 1)
					if (transaction.type == 1) colorUahUp.second else colorBonusUp.second
				else
					if (transaction.type == 1) colorUahDown.second else colorBonusDown.second
			Pair(transaction.color, shadow)
		}

		val mPath = if (transaction.direction == 1) mPathUp else mPathDown

		mPaint.style = Paint.Style.STROKE
		// Clipping out the interior and stroking 8dp wide leaves only the outer 4dp of the stroke,
		// which is an outline ring. It fits because makePaths insets the shapes by 4dp. Width and
		// join are reset afterwards for the plain stroke below.
		if (mGroup) {
			canvas.save()
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				canvas.clipOutPath(mPath)
			else
				@Suppress("DEPRECATION")
				canvas.clipPath(mPath, Region.Op.DIFFERENCE)
			mPaint.color = 0xFF455A64.toInt()
			mPaint.strokeWidth = 8 * mDp
			mPaint.strokeJoin = Paint.Join.ROUND
			canvas.drawPath(mPath, mPaint)
			mPaint.strokeWidth = 0f
			mPaint.strokeJoin = Paint.Join.MITER
			canvas.restore()
		}
		// This sets the alpha at the faded end of the fill. For example, amount 20000 gives 10000
		// / 10 / 100 = 10, so 0.1. Amounts up to 10000 give 0, and anything past 15 is capped at
		// 0.15.
		val alpha: Float = ((transaction.amount - 10000) / 10 / 100).toFloat().let {
			when {
				it < 0 -> 0f
				it > 15 -> 0.15f
				else -> it / 100
			}
		}
		mPaint.style = Paint.Style.FILL
		// The gradient runs from the tip of the shape to its far end, so for direction 1 it goes
		// downward and otherwise upward. The full color stop sits at 0. The faded stop moves out
		// with the amount; for example, 6000 puts it at (6000 - 1000) / 10000 = 0.5.
		mPaint.shader = LinearGradient(
			0f, 4 * mDp + if (transaction.direction == 1) 0f else mPathHeight, 0f,
			4 * mDp + if (transaction.direction == 1) mPathHeight else 0f,
			intArrayOf(colors.first, V2Helper.getColor(alpha, colors.first)),
			floatArrayOf(0f, if (transaction.amount > 100000) 1f else if (transaction.amount <= 1000) 0.1f else (transaction.amount - 1000).toFloat() / 10000),
			Shader.TileMode.CLAMP
		)
		canvas.drawPath(mPath, mPaint)
		mPaint.style = Paint.Style.STROKE
		// The stroke keeps its full color over the first 9% of the length and then fades to 0.15
		// alpha. The end stop is amount / 10000, so 5000 gives 0.5, and it is clamped to 0.1 and
		// 1.
		mPaint.shader = LinearGradient(
			0f, 4 * mDp + if (transaction.direction == 1) 0f else mPathHeight, 0f,
			4 * mDp + if (transaction.direction == 1) mPathHeight else 0f,
			intArrayOf(colors.second, colors.second, V2Helper.getColor(0.15f, colors.second)),
			floatArrayOf(
				0f, 0.09f, if (transaction.amount >= 10000) 1f else if(transaction.amount > 1000) transaction.amount.toFloat() / 10000 else 0.1f
			),
			Shader.TileMode.CLAMP
		)
		canvas.drawPath(mPath, mPaint)
		canvas.save()
		// Clipping to the shape keeps the text and icons inside it. The shader is cleared first,
		// or the gradient would paint the text.
		canvas.clipPath(mPath)
		mPaint.shader = null
		mPaint.style = Paint.Style.FILL_AND_STROKE
		// Type 1 shows two decimals and other types show whole units. Commas from locale
		// formatting are turned into dots.
		val amount = String.format(if (transaction.type == 1) "%.2f" else "%.0f", transaction.amount.toFloat() / 100).replace(",", ".")
		// When the shape's height minus 16dp is less than twice the 28dp digit height, only the
		// amount is drawn, centred on the shape. Otherwise the amount's baseline sits at the
		// middle of the shape, with the currency word and the icons around it.
		if (mPathHeight - 16 * mDp < mTextHeightLight28 * 2) {
			canvas.drawText(
					amount,
					(width - mPaintLight.measureText(amount)) / 2,
					4 * mDp + (mPathHeight + mTextHeightLight28) / 2,
					mPaintLight
			)
		} else {
			canvas.drawText(
					amount,
					(width - mPaintLight.measureText(amount)) / 2,
					4 * mDp + mPathHeight / 2,
					mPaintLight
			)
			mPaint.color = 0xFFFFFFFF.toInt()
			mPaint.alpha = (0.7f * 255).toInt()
			val text = getAmountString(transaction.amount.toFloat() / 100, transaction.type == 2)
			canvas.drawText(
					text,
					(width - mPaint.measureText(text)) / 2,
					4 * mDp + mPathHeight / 2 + 8 * mDp + mTextHeight16,
					mPaint
			)
			// For direction 1 the destination icon goes on top and the source icon below;
			// otherwise the two swap.
			val topUrl = if (transaction.direction == 1) transaction.dst else transaction.src
			val topIcon = RightData.getTransactionBitmap(topUrl, this, (32 * mDp).toInt(), (32 * mDp).toInt())
			val bottomUrl = if (transaction.direction == 1) transaction.src else transaction.dst
			val bottomIcon = RightData.getTransactionBitmap(bottomUrl, this, (32 * mDp).toInt(), (32 * mDp).toInt())
			if (topIcon != null) {
				// The icons are drawn with mPaint, so they take its 70% alpha. The top icon spans
				// from 64dp to 32dp above the middle, and the bottom icon starts 32dp below it.
				canvas.drawBitmap(topIcon, (width.toFloat() - 32 * mDp) / 2, 4 * mDp + mPathHeight / 2 - 32 * mDp * 2, mPaint)
			}
			if (bottomIcon != null) {
				canvas.drawBitmap(bottomIcon, (width.toFloat() - 32 * mDp) / 2, 4 * mDp + mPathHeight / 2 + 32 * mDp, mPaint)
			}
		}
		canvas.restore()
		mPaint.color = 0xFFFFFFFF.toInt()
		mPaint.alpha = 128
		mPaint.textSize = 14 * mDp
		// The date baseline sits on the bottom edge, inside the 24dp band left under the shapes.
		// Alpha and size are restored afterwards because the next draw expects them.
		canvas.drawText(mDateText, (width - mPaint.measureText(mDateText)) / 2, height.toFloat(), mPaint)
		mPaint.alpha = 255
		mPaint.textSize = 16 * mDp
	}

	// Picks the plural form of the currency name by the last digit of the amount
	private fun getAmountString(amount: Float, bonuses: Boolean): String {
		// The float is truncated first. Amounts ending in 11 to 19 are forced to 10 so they get
		// the many form. For example, 112 maps to 10, 23 maps to 3 (the 2_4 strings), and 21 maps
		// to 1. Negative values never enter the loop and fall to the _10 strings.
		var lastDigitInt = amount.toInt()
		if (lastDigitInt % 100 in 11..19) lastDigitInt = 10
		while (lastDigitInt > 10) {
			lastDigitInt %= 10
		}
		val id = if (lastDigitInt == 1) {
			if (bonuses) R.string.bonus_1 else R.string.uah_1
		} else if (2 <= lastDigitInt && 4 >= lastDigitInt) {
			if (bonuses) R.string.bonus_2_4 else R.string.uah_2_4
		} else {
			if (bonuses) R.string.bonus_10 else R.string.uah_10
		}
		return context.getString(id)
	}

	fun bind(
			transaction: BalanceOpenedContent.Transaction,
			prevDate: Long,
			nextDate: Long,
			group: Boolean
	) {
		// The view unsubscribes from the previously bound transaction so a reused view is not
		// driven by stale state.
		mTransaction?.unregisterObserver(this)
		mTransaction = transaction
		mTransaction?.registerObserver(this)

		animate().cancel()
		alpha = if (transaction.active) 1f else 0.3f

		mGroup = group
		// Dates are epoch seconds. With prevDate 120 and date 150, both give minute 2, so there is
		// no divider. A different minute on the same day gives 8, computed from whole days since
		// the epoch, so in UTC. Crossing days gives 16, or 24 if the calendar year changes. When
		// nextDate shares the minute, only the time is shown. A prevDate of 0 or less gets the
		// full format.
		val format = if (prevDate > 0) {
			when {
				prevDate / 60 == transaction.date / 60 -> {
					val next = (nextDate / 60 == transaction.date / 60)
					mDivider = 0
					if (next) "HH:mm" else "dd MMM HH:mm"
				}
				prevDate / 60 / 60 / 24 == transaction.date / 60 / 60 / 24 -> {
					val next = nextDate / 60 == transaction.date / 60
					mDivider = 8
					if (next) "HH:mm" else "dd MMM HH:mm"
				}
				else -> {
					val calendar = Calendar.getInstance()
					calendar.time = Date(prevDate * 1000)
					val year = calendar.get(Calendar.YEAR)
					calendar.time = Date(transaction.date * 1000)
					if (calendar.get(Calendar.YEAR) != year) {
						mDivider = 24
						"dd MMM HH:mm"
					} else {
						mDivider = 16
						"dd MMM HH:mm"
					}
				}
			}
		} else {
			mDivider = 0
			"dd MMM HH:mm"
		}
		mDateText = SimpleDateFormat(format, AppSingleton.getLocale()).format(Date(transaction!!.date * 1000))

		invalidate()
	}

	fun getDivider(): Int = (mDivider * mDp).toInt()

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		if (w != oldw || h != oldh) {
			makePaths()
			invalidate()
		}
	}

	private fun makePaths() {
		val w = width.toFloat()

		mPathUp.reset()
		// This path is an arrow head from y=20dp up to a 4dp top tip, with straight sides and
		// 4dp-radius rounded bottom corners at height-24dp.
		mPathUp.moveTo(4 * mDp, 20 * mDp)
		mPathUp.lineTo(w / 2, 4 * mDp)
		mPathUp.lineTo(w - 4 * mDp, 20 * mDp)
		mRectF.set(w - 12 * mDp, height - 32 * mDp, w - 4 * mDp, height - 24 * mDp)
		mPathUp.arcTo(mRectF, 0f, 90f)
		mRectF.set(4 * mDp, height - 32 * mDp, 12 * mDp, height - 24 * mDp)
		mPathUp.arcTo(mRectF, 90f, 90f)
		mPathUp.close()

		mPathDown.reset()
		// The top edge is cut into 12 teeth, each dipping half a segment. At 100dp width, each
		// segment is about 7.7dp. The sides run down to height-40dp and meet at a point at
		// height-24dp.
		val segmentWidth = (w - 8 * mDp) / 12
		mPathDown.moveTo(4 * mDp, 4 * mDp)
		for (i in 0..12 - 1) {
			mPathDown.lineTo(4 * mDp + i * segmentWidth + segmentWidth / 2, 4 * mDp + segmentWidth / 2)
			mPathDown.lineTo(4 * mDp + i * segmentWidth + segmentWidth, 4 * mDp)
		}
		mPathDown.lineTo(w - 4 * mDp, 4 * mDp)
		mPathDown.lineTo(w - 4 * mDp, height - 40 * mDp)
		mPathDown.lineTo(w / 2, height - 24 * mDp)
		mPathDown.lineTo(4 * mDp, height - 40 * mDp)
		mPathDown.close()

		// This equals the vertical extent of both paths, from 4dp to height-24dp. The gradients
		// and text placement use it.
		mPathHeight = height * 1f - 28 * mDp
		mPathWidth = width * 1f - 8 * mDp
	}

}
