/*
 * Draws one mini packet as a custom card: a poster clipped to a zigzag edge, a background panel
 * whose shape follows mOpenFraction, the name, up to three description lines, a channel count line
 * and a two-part status bar. Calling setPacket clears the cached poster and texts, starts the
 * poster load, and rebuilds the texts and the status. The RightData callbacks keep the price's
 * period and the status up to date. The price button is created on the first attach, so most uses
 * first check whether it exists. Drawing uses the inherited mRectVisible, mSizeOpen, mDp and the
 * current canvas clip.
 */
package tv.zaltato.android.v2.ui.right.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View

import androidx.core.content.ContextCompat

import kotlin.jvm.JvmOverloads
import kotlin.math.max

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightRowCard
import tv.zaltato.android.v2.utils.V2Helper

class ServicesCardMini @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        RightRowCard(context, attrs, defStyleAttr), View.OnClickListener, RightData.Observer, MeData.Observer {

    private val mColorStatusBack = ContextCompat.getColor(context, R.color.blue_grey_900)
    /**
     * ARGB colour for a status segment whose period does not include the packet.
     */
    private val mColorStatusDef = 0x4CFFFFFF
    private val mColorStatusActive = ContextCompat.getColor(context, R.color.cyan_500)
    private val mColorStatusOder = 0xDEFFFFFF.toInt()

    /**
     * First pair is the current period and second is the next or suspended period, each as
     * (daysLen, packet included); null means no status bar is drawn.
     */
    private var mStatus: Pair<Pair<Int, Boolean>, Pair<Int, Boolean>>? = null
    private var mDescription: Array<String>? = null
    private val mMatrix = ColorMatrix()
    private val mMatrixPath = Matrix()
    private val mRect = Rect()
    private val mRectF = RectF()
    private val mPathDraw = Path()
    // Outline with a zigzag right edge, used to clip the poster
    private val mPathTooth = Path().apply {
        // The receiver is the step s = 4dp; the outline spans x from 0 to mSizeOpen.first and is
        // inset by s at the top and bottom.
        with(mDp * 4) {
            val dx = (mSizeOpen.first).toFloat()
            var way = false
            var x = dx
            var y = this * 2
            moveTo(0F, this)
            lineTo(x - this, this)
            // x alternates between the full width and the width minus s, so the teeth are s deep;
            // with s = 4 and height 100, corners fall at y = 8, 12, … 96.
            while (y <= (mSizeOpen.second).toFloat() - this) {
                lineTo(x, y)
                y += this
                if (way) {
                    x += this
                    way = false
                } else {
                    x -= this
                    way = true
                }
            }
            lineTo(x, mSizeOpen.second - this)
            lineTo(0F, mSizeOpen.second - this)
            close()
        }
    }
    /**
     * Shared by every text draw, so textSize and alpha are set again before each use.
     */
    private val mPaintText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typefaces.getTypefase(true)
        textSize = mDp * 16F
        color = 0xFFFFFFFF.toInt()
    }

    override fun onChangePeriodsState() {
        makeStatus()
        invalidate()
    }

    override fun onChangePeriodDays(value: Int) {
        mPeriodDays = value
    }

    override fun getData(): Any? = mPacket

    override fun onClick(v: View?) {
        onSelectCardListener?.onSelectCard()
    }

    private lateinit var mButton: ServicePriceButton

    /**
     * Passes the fraction on to the button when it exists; a button created later copies the
     * current value when it is built.
     */
    override var mSelectedFraction: Float
        get() = super.mSelectedFraction
        set(value) {
            if (::mButton.isInitialized)
                mButton.selectedFraction = value
            super.mSelectedFraction = value
        }

    /**
     * Runs only when the new packet differs, and drops the old poster and texts so stale content
     * is never drawn.
     */
    private var mPacket: MeData.MiniPacket? = null
        set(value) {
            if (field != value) {
                field = value

                mImage = null
                mTextChannels = null
                mDescription = null

                if (value != null) {
                    if (::mButton.isInitialized) {
                        mButton.visibility = View.VISIBLE
                        mButton.setPrice(value.price[mPeriodDays], mPeriodDays)
                    }
                    // The returned bitmap, possibly null, is shown until the callback delivers
                    // one; the callback checks the code so a late load for an earlier packet is
                    // ignored.
                    mImage = RightData.getMiniPacketPoster(value.channelKit.code,
                            object : RightData.BitmapLoadCallback {
                                override fun onLoadBitmap(code: String, bitmap: Bitmap) {
                                    if (code == mPacket?.channelKit?.code) {
                                        mImage = bitmap
                                        postInvalidate()
                                    }
                                }
                            })
                    makeTexts(value)
                    mDescription = makeDescription(value.channelKit.getDescription(), (mDp * 200).toInt())
                    makeStatus()
                } else {
                    if (::mButton.isInitialized)
                        mButton.visibility = View.INVISIBLE
                    mStatus = null
                }

                invalidate()
            }
        }

    // Days and inclusion of the packet in the current and the next (or suspended) period
    private fun makeStatus() {
        if (mPacket != null) {
            // An index of 0 or more means the packet id is listed in that period; a suspended
            // period takes the place of the next one.
            val nowIndex = MeData.mPeriodNow.miniPackets.indexOf(mPacket!!.id)
            val nextIndex = if (MeData.mPeriodSuspend == null)
                MeData.mPeriodNext.miniPackets.indexOf(mPacket!!.id)
            else
                MeData.mPeriodSuspend!!.miniPackets.indexOf(mPacket!!.id)
            if (nowIndex >= 0 || nextIndex >= 0) {
                // Example: included now (30 days) but not next (30 days) gives ((30, true), (30,
                // false)).
                mStatus = Pair(Pair(MeData.mPeriodNow.daysLen, nowIndex >= 0),
                        Pair((MeData.mPeriodSuspend
                                ?: MeData.mPeriodNext).daysLen, nextIndex >= 0))
                return
            }
        }
        mStatus = null
    }

    /**
     * Price index into MiniPacket.price; the button's price is refreshed only when the value
     * really changes.
     */
    private var mPeriodDays = 0
        set(value) {
            if (value != field) {
                field = value
                if (mPacket != null && ::mButton.isInitialized)
                    mButton.setPrice(mPacket!!.price[value], value)
            }
        }

    fun setPacket(miniPacket: MeData.MiniPacket?) {
        mPacket = miniPacket
    }

    override fun onAttachedToWindow() {
        RightData.registerObserver(this)
        // Reads the current period days, since changes made while detached were not observed.
        onChangePeriodDays(RightData.periodDays)
        super.onAttachedToWindow()

        if (!::mButton.isInitialized) {
            // Built once and kept across later attaches; it stays unclickable until onOpen.
            mButton = ServicePriceButton(context).apply {
                selectedFraction = this@ServicesCardMini.mSelectedFraction
                if (mPacket != null)
                    setPrice(mPacket!!.price[mPeriodDays], mPeriodDays)
                else
                    visibility = View.INVISIBLE
                setOnClickListener(this@ServicesCardMini)
                isClickable = false
            }
            addView(mButton)
        }
    }

    override fun onDetachedFromWindow() {
        RightData.unregisterObserver(this)
        super.onDetachedFromWindow()
    }

    private var mImage: Bitmap? = null
    private var mTextChannels: String? = null

    override fun onDraw(canvas: Canvas) {
        if (mPacket != null) {
            canvas.clipRect(mRectVisible)
            drawMiniPacket(canvas, mPacket!!)
        }
    }

    private fun drawMiniPacket(canvas: Canvas, pack: MeData.MiniPacket) {
        mMatrixPath.reset()
        // Moves the tooth outline so its right edge sits on the current clip's right edge.
        mMatrixPath.postTranslate(
                (canvas.clipBounds.right - mSizeOpen.first).toFloat(),
                0F)
        mPathTooth.transform(mMatrixPath, mPathDraw)

        canvas.save()
        canvas.clipPath(mPathDraw)

        canvas.clipRect(mRectF.apply {
            set(mRectVisible)
            inset(0F, mDp * 4F)
        })

        if (mImage == null) {
            // Translucent placeholder while no poster has arrived.
            mPaint.color = 0x80FFFFFF.toInt()
            canvas.drawRect(canvas.clipBounds, mPaint)
        } else {
            mPaint.color = 0xFFFFFFFF.toInt()
            // Saturation 0 is greyscale and 1 is full colour, so the poster is grey only while the
            // card is both closed and unselected.
            mMatrix.setSaturation(max(mOpenFraction, mSelectedFraction))
            mPaint.colorFilter = ColorMatrixColorFilter(mMatrix)

            val maxHeight = mSizeOpen.second
            // Scales the width to keep the aspect ratio at height mSizeOpen.second; a 300×200
            // image at height 400 gives 600.
            val maxWidth = (mImage!!.width * (maxHeight.toFloat() / mImage!!.height)).toInt()

            // Puts the poster's left edge 46% of its width left of the clip edge when closed and
            // 100% when open; with width 600 and right edge 1000, cW is 724 closed and 400 open.
            val cW = canvas.clipBounds.right - maxWidth * (mOpenFraction * 0.54F + 0.46F)

            mRect.set(0, 0, mImage!!.width, mImage!!.height)
            mRectF.set(cW, canvas.clipBounds.top.toFloat(),
                cW + maxWidth, (canvas.clipBounds.top + maxHeight).toFloat())
            canvas.drawBitmap(mImage!!, mRect, mRectF, mPaint)
            mPaint.colorFilter = null
        }

        // Removes the poster clips so the panel can be drawn over the poster's left part.
        canvas.restore()
        mPaint.color = backColor

        // Arc box size, growing from 8dp when closed to 16dp when open.
        val corner = mDp * (8F + mOpenFraction * 8F)

        mPathDraw.reset()

        mPathDraw.arcTo(mRectF.apply {
            set(canvas.clipBounds.left.toFloat(), canvas.clipBounds.top.toFloat(),
                    canvas.clipBounds.left + corner, canvas.clipBounds.top + corner)
        }, 180F, 90F, true)

        // The top edge ends 8dp from the right when closed and 96dp when open, while the bottom
        // ends 48dp and 8dp away, so the slant of the right edge flips as the card opens.
        mPathDraw.lineTo(
                canvas.clipBounds.left.toFloat() + canvas.clipBounds.width() - mDp * (8 + mOpenFraction * 88),
                canvas.clipBounds.top.toFloat() + 0F)

        val x2 = canvas.clipBounds.left.toFloat() + canvas.clipBounds.width() - mDp * (8F + 40 * (1F - mOpenFraction))
        mPathDraw.lineTo(x2, canvas.clipBounds.bottom.toFloat())

        mPathDraw.arcTo(mRectF.apply {
            set(canvas.clipBounds.left.toFloat(), canvas.clipBounds.bottom - corner,
                    canvas.clipBounds.left + corner, canvas.clipBounds.bottom.toFloat())
        }, 90F, 90F, false)

        mPathDraw.close()

        canvas.save()
        // Keeps the ripple and the status bar inside the panel.
        canvas.clipPath(mPathDraw)

        canvas.drawPath(mPathDraw, mPaint)
        drawRipple(canvas)

        if (mStatus != null) {
            mPaint.color = mColorStatusBack
            mPaint.strokeWidth = mDp * (4F + mOpenFraction * 2F)
            val sY = canvas.clipBounds.bottom - mDp * (2F + mOpenFraction)
            val sX0 = canvas.clipBounds.left.toFloat()
            val sX1 = x2 + mDp * 2F * (1F - mOpenFraction)
            // Splits the track in proportion to the current period's days: 30 and 30 days on a
            // 0..600 track gives sX = 300.
            val sX = sX0 + (sX1 - sX0) / (mStatus!!.first.first + mStatus!!.second.first) * mStatus!!.first.first
            canvas.drawLine(sX0, sY, sX1, sY, mPaint)
            mPaint.strokeWidth = mDp * 2F
            mPaint.color = if (mStatus!!.first.second) mColorStatusActive else mColorStatusDef
            // Each segment stops 1dp short of sX, leaving a gap between the two periods.
            canvas.drawLine(sX0, sY, sX - mDp, sY, mPaint)
            mPaint.color = if (mStatus!!.second.second) mColorStatusOder else mColorStatusDef
            canvas.drawLine(sX + mDp, sY, sX1, sY, mPaint)
        }

        canvas.restore()

        mPaintText.color = 0xFFFFFFFF.toInt()
        // Text alpha rises from 70% when closed to full when open.
        mPaintText.alpha = ((0.7F + 0.3F * mOpenFraction) * 0xFF).toInt()
        mPaintText.textSize = mDp * 16F

        val yT = canvas.clipBounds.top + mDp * 16F + mTextHeight16

        val xT = canvas.clipBounds.left + mDp * 16F

        canvas.drawText(pack.channelKit.getName(), xT, yT, mPaintText)

        val bX1: Float
        val bY0: Float
        val bY1: Float

        // The button's position anchors the channel text; without a button the anchors are zero.
        if (::mButton.isInitialized) {
            mPaintText.textSize = mDp * 16F
            mButton.setColor(mPaintText.color)
            mButton.setTextStart(
                    mRectVisible.left + mDp * 16,
                    mRectVisible.bottom - mDp * 16,
                    mOpenFraction)
            bY0 = mButton.y + mButton.height / 2F
            bX1 = mButton.x + mButton.width
            bY1 = mButton.y + mButton.getTextTop()

        } else {
            bY0 = 0F
            bX1 = 0F
            bY1 = 0F
        }

        // Description fades in only over the second half of opening, with alpha from 0 at 0.5 to
        // 178 at 1.0; 0.75 gives 89.
        if (mDescription != null && mOpenFraction >= 0.5) {
            mPaintText.textSize = mDp * 16F
            mPaintText.alpha = (178.5F * (mOpenFraction - 0.5F) * 2).toInt()

            var y = yT + mTextHeight16 + 12 * mDp

            var index = 0

            while (mDescription!!.size > index) {
                canvas.drawText(mDescription!![index], xT, y, mPaintText)
                y += mTextHeight16 + 6 * mDp
                index++
            }
        }

        if (mTextChannels != null) {
            // When closed the text sits midway between the name baseline and the button text's top
            // at xT; when open it moves to 16dp right of the button, centred on its height.
            val dH = (yT + (bY1 - yT) / 2) + mTextHeight14 / 2
            val cY = dH + (bY0 + mTextHeight14 / 2 - dH) * mOpenFraction
            val cX = xT + (bX1 + mDp * 16 - xT) * mOpenFraction
            mPaintText.textSize = mDp * 14F
            mPaintText.alpha = (0xFF * (0.7F + 0.3F * mOpenFraction)).toInt()
            canvas.drawText(mTextChannels!!, cX, cY, mPaintText)
        }
    }

    private fun makeTexts(pack: MeData.MiniPacket) {
        // Joins the SD count, the word for that count from V2Helper, and the HD count with the HD
        // suffix.
        mTextChannels = pack.channelKit.sdCount.toString() + " " +
                V2Helper.getStringByNumber(context, pack.channelKit.sdCount, 0) + " " +
                pack.channelKit.hdCount + " HD"
    }

    /**
     * The button is clickable only while the card is open, and takes focus only when the card
     * opened with focus.
     */
    override fun onOpen(isFocus: Boolean) {
        if (::mButton.isInitialized) {
            mButton.isClickable = true
            if (isFocus)
                mButton.mFocused = true
        }
    }

    override fun onClose() {
        if (::mButton.isInitialized)
            mButton.isClickable = false
    }

    /**
     * Drops the button's focus before onClose turns its clicks off.
     */
    override fun onPreClose() {
        if (::mButton.isInitialized)
            mButton.mFocused = false
    }

    /**
     * Center and Enter keys press the button, which calls onClick and then the select listener.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                mButton.callOnClick()
                true
            } else
                super.onKeyDown(keyCode, event)

    /**
     * Returns null for null text; the text size is set first so the layout is measured with the
     * 16dp size used when drawing.
     */
    private fun makeDescription(text: String?, width: Int = mSizeOpen.first,
                                maxLines: Int = 3): Array<String>? = text?.run {
        mPaintText.textSize = 16 * mDp
        V2Helper.getStaticLayout(text, width, mPaintText, maxLines)
    }
}
