/*
 * Draws a balance card in one of two modes, the bill account (deficit and deposit amounts with a
 * split progress bar) or bonuses, chosen by assigning an Int to type, directly or through data.
 * While attached it observes MeData: attaching registers it and pulls the current bill account.
 * Each later change either animates the shown numbers from their current values to the new ones,
 * or jumps to them when V2Helper.checkVisibility reports false. Drawing is split across the Poster
 * hooks it overrides: drawContent paints background, pattern, hover tint and title; drawPocket
 * paints labels, numbers and the bar; drawBottom paints the title and icon. Rounded background
 * patterns are built on a worker thread and shared through RightData's bitmap cache.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet

import androidx.core.content.ContextCompat

import kotlin.jvm.JvmOverloads

import me.zaltato.android.classes.ZaltatoMeProfile

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.Poster
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.utils.V2Helper

class BalancePoster @JvmOverloads  constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : Poster(context, attrs, defStyleAttr), MeData.Observer {

    /**
     * Fill for the extra pocket strip that only the bill mode draws below the base pocket.
     */
    private val mColorPocketSecond = ContextCompat.getColor(context, R.color.blue_grey_800)

    /**
     * These three colors stay 0 until the type setter assigns a known type.
     */
    private var mColorTextFirst = 0
    private var mColorTextSecond = 0
    private var mColorBackground = 0

    /**
     * Height of a "0" glyph at 16 * mDp in the bold typeface, measured once in init and used to
     * center the bottom title vertically.
     */
    private val mTextHeight16: Int
    private var mTextFirst = ""
    private var mTextTitle = ""
    private var mTextSecond = ""
    private var mTextPaint: TextPaint
    private var mTextPaintLight: TextPaint
    /**
     * Stays null until a cached or freshly built rounded pattern arrives, and also when the
     * resource fails to decode.
     */
    private var mPattern: Bitmap? = null

    /**
     * Amounts are in hundredths and are divided by 100 only when drawn; each value has a shown, an
     * animation-start and an animation-end copy.
     */
    private var mValueFirst = 0
    private var mValueFirstFrom = 0
    private var mValueFirstTo = 0

    private var mValueSecond = 0
    private var mValueSecondFrom = 0
    private var mValueSecondTo = 0

    private val mRectF: RectF
    private var mIcon: Drawable? = null
    /**
     * Its 0..1 fraction blends each From value toward its To value.
     */
    private val mValuesAnimator: ValueAnimator

    init {
        val textPaint =TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.typeface = Typefaces.getTypefase(true)
        textPaint.textSize = mDp * 16
        val rect = Rect()
        textPaint.getTextBounds("0", 0, 1, rect)
        mTextHeight16 = rect.height()
        mTextPaint = textPaint
        mTextPaintLight = TextPaint(Paint.ANTI_ALIAS_FLAG)
        mTextPaintLight.typeface = Typefaces.getTypefase(true, Typeface.ITALIC)
        mTextPaintLight.textSize = mDp * 28

        mRectF = RectF()
        mValuesAnimator = ValueAnimator.ofFloat(0f, 1f)
        // Interpolates the shown values between the old and the new balance
        mValuesAnimator.addUpdateListener {
            // The cast binds before the multiplication, so the Int difference is scaled as a Float
            // and then truncated, e.g. from 1000 to 1500 at fraction 0.5 gives 1250.
            mValueFirst = (mValueFirstFrom + (mValueFirstTo - mValueFirstFrom) * it.animatedValue as Float).toInt()
            mValueSecond = (mValueSecondFrom + (mValueSecondTo - mValueSecondFrom) * it.animatedValue as Float).toInt()
            invalidate()
        }
    }

    /**
     * -1 means no mode yet, and onDraw draws nothing in that state.
     */
    private var mType = -1

    var type: Int
        get() = mType
        set(type) {
            // Reassigning the same type does nothing; a change cancels any running animation so it
            // cannot overwrite the freshly loaded values.
            if (mType != type) {
                // mType is set before createPattern runs, because createPattern captures type to
                // discard results that finish after a later switch.
                mType = type
                mValuesAnimator.cancel()
                when (mType) {
                    TYPE_BILL -> {
                        mTextFirst = resources.getString(R.string.right_card_bill_poster_deficit)
                        mTextSecond = resources.getString(R.string.right_card_bill_poster_deposit)
                        mTextTitle = resources.getString(R.string.right_card_bill_personal)
                        mColorTextFirst = V2Helper.getColor(0.87f, ContextCompat.getColor(context, R.color.white))
                        mColorTextSecond = ContextCompat.getColor(context, R.color.cyan_500)
                        mColorBackground = ContextCompat.getColor(context, R.color.accent)
                        createPattern(R.drawable.bill_pattern)
                        // mutate gives this view its own drawable state, so the alpha set in
                        // drawBottom does not change other users of the same drawable.
                        mIcon = V2Helper.getDrawable(context, R.drawable.ic_credit_card)!!.mutate()
                        mValueFirst = MeData.billAccount.moneyLack
                        mValueSecond = MeData.billAccount.balance.money
                    }
                    TYPE_BONUS -> {
                        mTextFirst = resources.getString(R.string.right_card_bill_poster_discounts)
                        mTextSecond = resources.getString(R.string.right_card_bill_poster_bonuses)
                        mTextTitle = resources.getString(R.string.right_card_bill_bonus)
                        mColorTextFirst = 0xffcddc39.toInt()
                        mColorTextSecond = 0xff03a9f4.toInt()
                        mColorBackground = 0xff1976d2.toInt()
                        createPattern(R.drawable.bonus_pattern)
                        mIcon = V2Helper.getDrawable(context, R.drawable.ic_wallet_giftcard)!!.mutate()
                        // Bonus mode shows only the second value, so the first value is left as it
                        // was.
                        mValueSecond = MeData.billAccount.balance.bonus
                    }
                }
                invalidate()
            }
        }

    /**
     * Anything other than a non-null Int makes the cast in the setter throw.
     */
    override var data: Any?
        get() = type
        set(data) {
            type = data as Int
        }

    override fun onMeProfileChanged(profile: ZaltatoMeProfile) {
        super<MeData.Observer>.onMeProfileChanged(profile)
    }

    override fun onBillAccountChange(bAccount: MeData.BillAccount) {
        // Cancelling first freezes the shown values, so the new animation starts from wherever an
        // interrupted one stopped.
        mValuesAnimator.cancel()
        if (V2Helper.checkVisibility(this)) {
            mValueFirstFrom = mValueFirst
            mValueSecondFrom = mValueSecond
            when (mType) {
                TYPE_BILL -> {
                    mValueFirstTo = bAccount.moneyLack
                    mValueSecondTo = bAccount.balance.money
                }
                TYPE_BONUS -> {
                    mValueSecondTo = bAccount.balance.bonus
                }
            }
            // In bonus mode mValueFirstTo is not updated, so the first value animates toward its
            // old target but is never drawn.
            mValuesAnimator.start()
        } else {
            // Values jump without calling invalidate here.
            when (mType) {
                TYPE_BILL -> {
                    mValueFirst = bAccount.moneyLack
                    mValueSecond = bAccount.balance.money
                }
                TYPE_BONUS -> {
                    mValueSecond = bAccount.balance.bonus
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        // Registering and then pulling the current account brings in any change made while the
        // view was detached.
        MeData.registerObserver(this)
        onBillAccountChange(MeData.billAccount)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        MeData.unregisterObserver(this)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Skipping super.onDraw when no type has been set leaves the whole card, Poster parts
        // included, undrawn.
        if (type >= 0) {
            super.onDraw(canvas)
        }
    }

    override fun drawContent(canvas: Canvas) {
        mPaint.alpha = 255
        mPaint.color = mColorBackground
        // The background covers the clip bounds, and bill mode cuts it to an 88dp top band.
        mRectF.set(canvas.clipBounds)
        if (type == TYPE_BILL) {
            mRectF.bottom = mRectF.top + mDp * 88
        }
        canvas.drawRoundRect(mRectF, 8f * mDp, 8f * mDp, mPaint)
        if (mPattern != null) {
            // The pattern is stretched over the same rectangle, drawn with full alpha since alpha
            // was reset to 255 above.
            canvas.drawBitmap(mPattern!!, null, mRectF, mPaint)
        }

        if (mFocusedFraction > 0f) {
            mPaint.color = V2Helper.getColor(mFocusedFraction, mColorHover)
            canvas.drawRoundRect(mRectF, 8f * mDp, 8f * mDp, mPaint)
        }

        mTextPaint.textSize = mDp * 20
        mTextPaint.color = Color.WHITE
        // Alpha runs from 178 when unfocused to 255 when fully focused, e.g. 216 at a fraction of
        // 0.5.
        mTextPaint.alpha = (255 * (0.7f + 0.3f * mFocusedFraction)).toInt()
        canvas.drawText(mTextTitle, 16 * mDp, canvas.clipBounds.top + 32 * mDp, mTextPaint)

        super.drawRipple(canvas)
    }

    /**
     * offset shifts every element vertically; baselines are 96 and 128 dp for the first label and
     * amount, and 168 and 188 dp for the second.
     */
    override fun drawPocket(canvas: Canvas, offset: Float) {
        super.drawPocket(canvas, offset)

        if (type == TYPE_BILL) {
            mPaint.color = mColorPocketSecond
            mMatrix.reset()
            // The second strip is the same pocket path moved 56dp further down.
            mMatrix.postTranslate(0f, 56 * mDp + offset)
            mPocketPath.transform(mMatrix, mPath)
            canvas.drawPath(mPath, mPaint)
        }

        // The size must be set before measuring the currency sign below, because drawContent
        // leaves it at 20dp.
        mTextPaint.textSize = mDp * 16
        // Numbers are right-aligned before the currency sign
        val endNumberX = canvas.clipBounds.right - 16 * mDp - if (type == TYPE_BILL) mTextPaint.measureText("₴") else 0f
        if (type == TYPE_BILL) {
            mTextPaint.color = mColorTextFirst
            canvas.drawText(mTextFirst, mDp * 16, 96 * mDp + offset, mTextPaint)
            if (type == TYPE_BILL) {
                canvas.drawText("₴", canvas.clipBounds.right - mDp * 16, 128 * mDp + offset, mTextPaint)
            }
        }
        mTextPaint.color = mColorTextSecond
        canvas.drawText(mTextSecond, mDp * 16, offset + 168 * mDp, mTextPaint)
        if (type == TYPE_BILL) {
            canvas.drawText("₴", canvas.clipBounds.right - mDp * 16, 188 * mDp + offset, mTextPaint)
        }

        if (type == TYPE_BILL) {
            mTextPaintLight.color = mColorTextFirst
            // The default locale decides the decimal separator, e.g. 12345 shows as "123.45" or
            // "123,45".
            val firstNumberString = String.format("%.2f", mValueFirst.toFloat() / 100)
            canvas.drawText(firstNumberString, endNumberX - mTextPaintLight.measureText(firstNumberString), 128 * mDp + offset, mTextPaintLight)
        }
        mTextPaintLight.color = mColorTextSecond
        // Bonuses use integer division with no decimals, e.g. 1299 shows as "12".
        val secondNumberString = if (type == TYPE_BILL) String.format("%.2f", mValueSecond.toFloat() / 100) else String.format("%d", mValueSecond / 100)
        canvas.drawText(secondNumberString, endNumberX - mTextPaintLight.measureText(secondNumberString), 188 * mDp + offset, mTextPaintLight)

        if (type == TYPE_BILL) {
            drawProgress(canvas, canvas.clipBounds.bottom.toFloat())
        }
    }

    /**
     * Draws a bar from 4dp to 2dp above bottom, inset 4dp on both sides, and draws nothing when
     * neither value is positive.
     */
    private fun drawProgress(canvas: Canvas, bottom: Float) {
        if (mValueFirst > 0 || mValueSecond > 0) {
            val indent = 4 * mDp
            val width = canvas.clipBounds.width() - indent * 2
            // When exactly one value is zero, the bar is a single full-width strip in the other
            // value's color.
            if (mValueFirst == 0 && mValueSecond > 0) {
                mRectF.set(canvas.clipBounds.left + indent, bottom - indent, canvas.clipBounds.right - indent, bottom - 2 * mDp)
                mPaint.color = mColorTextSecond
                canvas.drawRect(mRectF, mPaint)
            } else if (mValueFirst > 0 && mValueSecond == 0) {
                mRectF.set(canvas.clipBounds.left + indent, bottom - indent, canvas.clipBounds.right - indent, bottom - 2 * mDp)
                mPaint.color = mColorTextFirst
                canvas.drawRect(mRectF, mPaint)
            } else {
                // The deposit's share of the width, e.g. a width of 400 with first 300 and second
                // 100 gives 100 pixels.
                var secondRight = width / (mValueFirst + mValueSecond) * mValueSecond
                // A tiny nonzero share is widened to indent, and a share that leaves less than
                // indent for the deficit is narrowed, so each nonzero part stays visible.
                if ((secondRight < indent) && secondRight > 0) {
                    secondRight = indent
                }
                if (width - secondRight < indent && width - secondRight > 0) {
                    secondRight = width - indent
                }
                if (secondRight > 0f) {
                    // Ending mDp before the split and starting the next segment mDp after it
                    // leaves a 2*mDp gap between the colors.
                    mRectF.set(canvas.clipBounds.left + indent, bottom - indent, canvas.clipBounds.left + indent + secondRight - mDp, bottom - 2 * mDp)
                    mPaint.color = mColorTextSecond
                    canvas.drawRect(mRectF, mPaint)
                }
                if (secondRight < width) {
                    mRectF.set(canvas.clipBounds.left + indent + secondRight + mDp, bottom - indent, canvas.clipBounds.right.toFloat() - indent, bottom - 2 * mDp)
                    mPaint.color = mColorTextFirst
                    canvas.drawRect(mRectF, mPaint)
                }
            }
        }
    }

    override fun drawBottom(canvas: Canvas) {
        super.drawBottom(canvas)
        val textY = canvas.clipBounds.bottom - 24 * mDp + mTextHeight16 / 2
        mTextPaint.textSize = mDp * 16
        mTextPaint.color = Color.WHITE
        mTextPaint.alpha = (255 * (0.7f + 0.3f * mFocusedFraction)).toInt()
        canvas.drawText(mTextTitle, canvas.clipBounds.left + 16 * mDp, textY, mTextPaint)
        if (mIcon != null) {
            mIcon!!.alpha = mTextPaint.alpha
            // The icon is a 24dp square placed 16dp from the right and 12dp from the bottom.
            mIcon!!.setBounds((canvas.clipBounds.right - 40 * mDp).toInt(),
                    (canvas.clipBounds.bottom - 36 * mDp).toInt(),
                    (canvas.clipBounds.right - 16 * mDp).toInt(),
                    (canvas.clipBounds.bottom - 12 * mDp).toInt())
            mIcon!!.draw(canvas)
        }
    }

    // Builds the pattern with rounded corners in the background and caches it
    private fun createPattern(textureId: Int) {
        // Captured at call time, so the posted result can be compared with the type current when
        // it arrives.
        val pType = type
        // The resource entry name is the cache key, so views using the same drawable share one
        // built bitmap.
        val entryName = resources.getResourceEntryName(textureId)!!
        mPattern = RightData.getBitmapFromCache(entryName)
        // A cache hit is applied immediately with no thread; on a miss mPattern is left null until
        // the post below.
        if (mPattern != null) {
            return
        }
        // Decoding and masking run off the UI thread, which is why the result is applied with
        // post.
        AppSingleton.addThread("CreateBalancePattern", Runnable {
            val pattern = BitmapFactory.decodeResource(resources, textureId)
            if (pattern != null) {
                val tempPattern = Bitmap.createBitmap(pattern.width, pattern.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(tempPattern)

                val roundPx = 8 * mDp
                val paint = Paint()
                val src = Rect(0, 0, pattern.width, pattern.height)
                val rectF = RectF(src)
                val path = Path()
                // Eight values give an x and y radius for each of the four corners, all 8 * mDp.
                val corners = FloatArray(8)
                for (i in corners.indices) {
                    corners[i] = roundPx
                }
                paint.isAntiAlias = true
                canvas.drawARGB(0, 0, 0, 0)
                paint.color = 0xffffffff.toInt()
                path.addRoundRect(rectF, corners, Path.Direction.CW)
                // A white rounded rectangle acts as the mask, and SRC_IN then keeps pattern pixels
                // only inside it, leaving transparent corners.
                canvas.drawPath(path, paint)
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                canvas.drawBitmap(pattern, src, src, paint)
                // Only the masked copy is kept; the decoded source is recycled.
                pattern.recycle()

                // The result is cached even when the type has changed meanwhile, so later requests
                // for the same drawable reuse it.
                RightData.putBitmapToCache(tempPattern, entryName)
                // Only apply if the type didn't change meanwhile
                post {
                    if (mType == pType) {
                        mPattern = tempPattern
                        invalidate()
                    }
                }
            }
        })
    }

    private companion object {
        /**
         * These are the only values the type setter, onBillAccountChange and the drawing code
         * treat as modes.
         */
        private const val TYPE_BILL = 0
        private const val TYPE_BONUS = 1
    }
}
