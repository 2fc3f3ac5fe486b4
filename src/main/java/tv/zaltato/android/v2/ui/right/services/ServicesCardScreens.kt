/*
 * A card view that lets the user pick extra streams on top of the streams included in the selected
 * primary packet, with at most five in total. It watches RightData: a new packet resets the
 * included count and picks a starting extra count from the current or next period, and a change of
 * period length updates the price button. The user moves a slider by dragging, flinging or
 * pressing DPAD keys. Each move goes through animateTo or the mStreamsAdditional setter, which
 * refreshes the pointer label and the button price. When the card becomes fully selected, the
 * whole extra count is written to RightData.additionalStreams, and it is reset to 0 when the card
 * is deselected. onDraw paints the rounded card, title, price button text, icon, a bar showing the
 * current and next periods, and the slider.
 */
package tv.zaltato.android.v2.ui.right.services

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import kotlin.math.ceil

import tv.zaltato.android.R
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.PointerDrawable
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightRowCard
import tv.zaltato.android.v2.utils.V2Helper

class ServicesCardScreens @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RightRowCard(context, attrs, defStyleAttr), RightData.Observer, View.OnClickListener {

    /**
     * Id of the last primary packet that was handled; state is reset only when the id changes, so
     * repeated notifications for the same packet keep the user's slider choice.
     */
    private var lastPacket: MeData.MeId? = null
    /**
     * lastStreams and lastDays hold the values last sent to the button, so setPrice is called only
     * when the whole stream count or the period length changes.
     */
    private var lastStreams: Int = 0
    private var lastDays: Int = 0
    private var mDrawable : Drawable? = null
    /**
     * ((days in the current period, current period has extra streams), (days in the next or
     * suspended period, that period has extra streams)), or null when neither period has extra
     * streams, in which case onDraw skips the status bar.
     */
    private var mStatus : Pair<Pair<Int,Boolean>, Pair<Int, Boolean>>? = null

    /**
     * Streams included in the primary packet; they are drawn as the accent-colored slider
     * segments.
     */
    private var mStreams: Int = 0
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Fractional number of extra streams, so animation and dragging can show a partly filled
     * segment; -1 means no packet has been handled yet.
     */
    private var mStreamsAdditional = -1f
        set(value) {
            if (field != value) {

                field = value

                // The label rounds while the price truncates: 2.6 shows "+3" but is priced as 2
                // streams.
                mPointer.setValue("+${Math.round(value)}")

                updateButtonPrice()


                invalidate()
            }
        }

    /**
     * Ignores null packets and repeats of the same packet, so only a real packet change resets the
     * slider.
     */
    override fun onChangePrimaryPacket(value: MeData.PrimaryPacket?, miniPacketAvailable: ArrayList<MeData.MiniPacket>, miniPacketSelected : ArrayList<MeData.MiniPacket>){

        if(value == null) return

        if(value.id != lastPacket) {
            lastPacket = value.id

            mStreams = value.additionalServices.streams

            // Extra streams are offered only below five included. Example: a 3-stream packet that
            // is the current period's packet with 0 extras starts at 1; with 2 extras it starts at
            // 2.
            if(mStreams < 5) {

                val additional = if (value.id == MeData.mPeriodNow.primaryPacket.id) {
                    if (MeData.mPeriodNow.additional.streams > 0) MeData.mPeriodNow.additional.streams else 1
                }
                else if (
                    value.id == MeData.mPeriodNext.primaryPacket.id &&
                    MeData.mPeriodNext.additional.streams > 0
                ) MeData.mPeriodNext.additional.streams
                else 1

                // Animates only when the card is at least partly open; a closed card jumps
                // straight to the value.
                if(mOpenFraction > 0)
                    animateTo(additional)
                else
                    mStreamsAdditional = additional.toFloat()

            }else mStreamsAdditional = 0f
        }
    }

    /**
     * Ignores targets below 1 or ones that would push the total above 5, so stepping past either
     * end does nothing. Otherwise it publishes the target at once if the card is fully selected,
     * then animates from the current fractional value.
     */
    private fun animateTo(additionalStreams: Int){

        if (additionalStreams < 1 || mStreams + additionalStreams > 5) return

        if (mSelectedFraction.toDouble() == 1.0)
            RightData.additionalStreams = additionalStreams


        mStreamsAdditionalAnimator.cancel()
        mStreamsAdditionalAnimator.setFloatValues(mStreamsAdditional, additionalStreams.toFloat())
        mStreamsAdditionalAnimator.start()
    }


    /**
     * Each frame goes through the mStreamsAdditional setter, so the label, price and redraw follow
     * the animation.
     */
    private val mStreamsAdditionalAnimator: ValueAnimator = ValueAnimator().apply {
        addUpdateListener {
            mStreamsAdditional  = it.animatedValue as Float
        }
    }

    private val mColorStatusBack = ContextCompat.getColor(context, R.color.blue_grey_900)
    private val mColorStatusDef = 0x4CFFFFFF
    private val mColorStatusActive = ContextCompat.getColor(context, R.color.cyan_500)
    private val mColorStatusOder = 0xDEFFFFFF.toInt()

    /**
     * Recomputed in the mSelectedFraction setter by blending the deselected and selected accent
     * colors.
     */
    private var mColorAccent = ContextCompat.getColor(context, R.color.colorAccent)
    private val mColorAccentDeselected = ContextCompat.getColor(context, R.color.colorAccent)
    private val mColorAccentSelected = ContextCompat.getColor(context, R.color.cyan_900)
    /**
     * A 32dp square pointer that shows the "+N" label above the slider.
     */
    private val mPointer : PointerDrawable = PointerDrawable(context, mColorAccent).apply {
        setBounds(0, 0, (32 * mDp).toInt(), (32 * mDp).toInt())
    }



    override fun onChangePeriodsState() {
        makeStatus()
        invalidate()
    }

    private var mRectF: RectF = RectF()
    private val mTextTitle: String = resources.getString(R.string.service_streams_title)
    private lateinit var mButton: ServicePriceButton

    private var mPeriodDays = 0

    private fun setMPeriodDays(value: Int) {
        if (value != mPeriodDays) {
            mPeriodDays = value
            updateButtonPrice()
        }
    }


    /**
     * Does nothing before the button exists; onAttachedToWindow calls it again after creating the
     * button. Price = per-stream price looked up by mPeriodDays × whole extra streams, so 2.6
     * streams at 50 per stream costs 100.
     */
    private fun updateButtonPrice() {
        if (::mButton.isInitialized) mButton.also { button ->
            if(lastStreams != mStreamsAdditional.toInt() || lastDays != mPeriodDays) {

                lastStreams = mStreamsAdditional.toInt()
                lastDays = mPeriodDays

                button.setPrice(
                    MeData.mAdditionalServices.streams.price[mPeriodDays] * mStreamsAdditional.toInt(),
                    mPeriodDays)
            }
        }
    }


    override fun onChangePeriodDays(value: Int) {
        setMPeriodDays(value)
    }

    /**
     * For the second half of the bar, a suspended period, when there is one, takes the place of
     * the next period.
     */
    private fun makeStatus(){
        val statusNow = MeData.mPeriodNow.additional.streams > 0
        val statusNext = if (MeData.mPeriodSuspend == null)  MeData.mPeriodNext.additional.streams > 0 else MeData.mPeriodSuspend!!.additional.streams > 0

        mStatus = if (statusNow || statusNext)
            Pair(
                    Pair(MeData.mPeriodNow.daysLen, statusNow),
                    Pair(if (MeData.mPeriodSuspend == null) MeData.mPeriodNext.daysLen else MeData.mPeriodSuspend!!.daysLen, statusNext)
            )
        else null
    }


    /**
     * Drives the slider from touch: a press on the pointer grabs it, scrolling moves it, and a
     * fling snaps it to a whole count.
     */
    inner class MyGestureListener: GestureDetector.SimpleOnGestureListener() {

        override fun onDown(event: MotionEvent): Boolean {

            // The slider can be grabbed only when the card is fully open. The negative inset grows
            // the pointer's bounds by 16dp on each side to make a larger hit area.
            if (mOpenFraction  == 1f) {

                val x = event.x
                val y = event.y

                val rect = RectF(mPointer.bounds).also { rect ->
                    (-16 * mDp).also { rect.inset(it, it) }
                }
                if (rect.contains(x, y)) {
                    setMSliderFocus(true)
                    return true
                }

            }

            return super.onDown(event)
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            if (mSliderFocus) {

                // distanceX is the previous x minus the current x, so a rightward drag raises the
                // value. mDivision is pixels per segment: with 60px per segment, a 30px drag to
                // the right adds 0.5.
                var targetValue = mStreamsAdditional - distanceX / mDivision

                // Keeps the value between 1 and 5 − mStreams, the same range animateTo accepts.
                if (targetValue < 1) targetValue = 1f

                if (mStreams + targetValue > 5) targetValue = (5 - mStreams).toFloat()

                mStreamsAdditional = targetValue

                return true
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            if (mSliderFocus) {
                // A rightward fling rounds up and a leftward fling truncates. Example: 2.3 becomes
                // 3 or 2.
                animateTo(if(velocityX > 0) ceil(mStreamsAdditional).toInt() else mStreamsAdditional.toInt())
                setMSliderFocus(false)
            }
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

    /**
     * The checks compare against the old super value, so the super assignment must stay last.
     * Passing 1 from below publishes the count, and passing 0 from above clears it.
     */
    override var mSelectedFraction
        get() = super.mSelectedFraction
        set(value) {

            if (::mButton.isInitialized) mButton.selectedFraction = value

            mColorAccent = V2Helper.getColorDiff(value, mColorAccentDeselected, mColorAccentSelected)

            if (value == 1f && super.mSelectedFraction < 1) RightData.additionalStreams = mStreamsAdditional.toInt()

            if (value == 0f && super.mSelectedFraction > 0) RightData.additionalStreams = 0

            super.mSelectedFraction = value
        }

    /**
     * This fraction drives the pointer elevation and the highlight on the included segments.
     */
    private fun setMSliderFocusFraction(value: Float){
        if(mSliderFocusFraction != value) {
            mSliderFocusFraction = value

            mPointer.elevation = value

            invalidate()
        }
    }

    private var mSliderFocusFraction = 0f

    /**
     * The focus change animates only while the card is partly open; otherwise the fraction jumps.
     */
    private fun setMSliderFocus(value: Boolean) {

        if (mSliderFocus != value) {

            mSliderFocus = value

            mSliderFocusAnimator.cancel()

            if(mOpenFraction > 0) {
                mSliderFocusAnimator.setFloatValues(mSliderFocusFraction, if (value) 1f else 0f)
                mSliderFocusAnimator.start()
            }else{
                setMSliderFocusFraction(if (value) 1f else 0f)
            }

        }
    }

    private var mSliderFocus = false
    private val mSliderFocusAnimator = ValueAnimator().apply {
        addUpdateListener {
            setMSliderFocusFraction(it.animatedValue as Float)
        }
    }

    init {
        updateDrawable()
    }

    /**
     * Registers for changes and pulls the current period length and packet at once, so the card is
     * correct before any change arrives.
     */
    override fun onAttachedToWindow() {

        RightData.registerObserver(this)

        onChangePeriodDays(RightData.periodDays)
        onChangePrimaryPacket(RightData.primaryPacket, RightData.getMiniPacketAvailable(), RightData.getMiniPacketSelected())

        super.onAttachedToWindow()

        // The button is created only once and kept across detach and reattach. It stays
        // unclickable until onOpen.
        if (!::mButton.isInitialized) {

            mButton = ServicePriceButton(context)
            mButton.also {

                it.selectedFraction = mSelectedFraction

                updateButtonPrice()

                it.setOnClickListener(this)
                it.isClickable = false
                addView(it)
            }
        }


        makeStatus()
    }

    override fun onDetachedFromWindow() {
        RightData.unregisterObserver(this)
        super.onDetachedFromWindow()
    }
    /**
     * mutate keeps the alpha changes in onDraw from reaching other users of the same drawable. The
     * bounds are scaled to 32dp high, keeping the aspect ratio.
     */
    private fun updateDrawable(){
        mDrawable = V2Helper.getDrawable(context, R.drawable.ic_subscriptions)!!.mutate().apply {

            val scale = mDp * 32f / this.intrinsicHeight
            this.setBounds(0, 0, (this.intrinsicWidth * scale).toInt(), (mDp * 32f).toInt())

        }

        invalidate()
    }

    override fun getData(): Any? {
        return 1
    }

    override fun onClick(v: View?) {
        onSelectCardListener?.onSelectCard()
    }

    /**
     * ENTER or CENTER clicks the button when it is focused. LEFT and RIGHT step the slider only
     * while it has focus, and repeats are ignored, so holding a key moves one step. DOWN moves
     * focus to the button and UP moves it back to the slider.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        return when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                if(event.repeatCount == 0){
                    mButton.apply { if (mFocused) this.callOnClick() }
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (mSliderFocus){
                    if(event.repeatCount == 0) {
                        animateTo(mStreamsAdditional.toInt() - 1)
                    }
                    true
                }else super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if(mSliderFocus){
                    if(event.repeatCount == 0) {
                        animateTo(mStreamsAdditional.toInt() + 1)
                    }
                    true
                }else super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if(mSliderFocus && event.repeatCount == 0) {
                        setMSliderFocus(false)
                        mButton.mFocused = true
                    true
                }else super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                if(!mSliderFocus && event.repeatCount == 0) {
                        setMSliderFocus(true)
                        mButton.mFocused = false
                    true
                }else super.onKeyDown(keyCode, event)
            }
            else -> super.onKeyDown(keyCode, event)
        }

    }

    private val mPath: Path = Path()
    private val mPathRectF: RectF = RectF()

    /**
     * Builds the rounded rectangle from four quarter arcs, clockwise from the top-left. It reuses
     * mPath and mPathRectF on every frame, so the returned path is overwritten by the next call.
     */
    private fun getRoundRectPath(rectF: RectF, radius: Float): Path {
        mPath.reset()
        mPathRectF.set(rectF.left, rectF.top, rectF.left + 2 * radius, rectF.top + 2 * radius)
        mPath.arcTo(mPathRectF, 180f, 90f, true)
        mPathRectF.set(rectF.right - 2 * radius, rectF.top, rectF.right, rectF.top + 2 * radius)
        mPath.arcTo(mPathRectF, 270f, 90f, false)
        mPathRectF.set(rectF.right - 2 * radius, rectF.bottom - 2 * radius, rectF.right, rectF.bottom)
        mPath.arcTo(mPathRectF, 0f, 90f, false)
        mPathRectF.set(rectF.left, rectF.bottom - 2 * radius, rectF.left + 2 * radius, rectF.bottom)
        mPath.arcTo(mPathRectF, 90f, 90f, false)
        mPath.close()
        return mPath
    }

    override fun onDraw(canvas: Canvas) {

        mPaint.color = backColor

        mRectF.set(mRectVisible)
        // The corner radius grows from 4dp when closed to 8dp when fully open.
        val path = getRoundRectPath(mRectF, (4 + 4 * mOpenFraction) * mDp)

        // Clipping keeps the ripple, status bar and slider inside the rounded shape.
        canvas.clipPath(path)
        canvas.drawPath(path, mPaint)

        drawRipple(canvas)

        mPaint.textSize = 16 * mDp
        mPaint.color = V2Helper.getColor(0.87F + 0.13F * mOpenFraction, 0xFFFFFFFF.toInt())


        canvas.drawText(mTextTitle, mRectF.left + 16 * mDp, mRectF.top + 16 * mDp + mTextHeight16, mPaint)


        if (::mButton.isInitialized) mButton.also { button ->
            mPaint.textSize = 16 * mDp
            button.setColor(mPaint.color)
            button.setTextStart(
                mRectVisible.left + 16 * mDp,
                mRectVisible.bottom - 16 * mDp,
                mOpenFraction)
        }


        mDrawable?.apply {
            this.alpha = (255 * (0.87 + 0.13 * mOpenFraction)).toInt()
            this.bounds.offsetTo(
                (mRectVisible.right - 16 * mDp - this.bounds.width()).toInt(),
                (mRectVisible.bottom - 16 * mDp - this.bounds.height()).toInt()
            )
            draw(canvas)
        }


        //Status
        mStatus?.also { status ->

            // BACK LINE
            mPaint.color = mColorStatusBack
            // The bar sits at the bottom edge and thickens from 4dp to 6dp as the card opens.
            mPaint.strokeWidth = mDp * (4 + 2 * mOpenFraction)
            val y = canvas.clipBounds.bottom - (2 + 1 * mOpenFraction) * mDp
            val left = canvas.clipBounds.left.toFloat()
            val right = canvas.clipBounds.right + 2 * mDp * (1 - mOpenFraction)

            val width = right - left
            // Pixels per day. Example: a 300px width with 30 + 30 days gives 5px per day, so the
            // split falls 150px from the left.
            val div = width / (status.first.first + status.second.first)

            val splitX = left + div * status.first.first
            // The wide dark line is drawn first as a backing. The two 2dp halves then leave a 2dp
            // gap around the split.
            canvas.drawLine(left, y, right, y, mPaint)
            mPaint.strokeWidth = 2 * mDp

            // NOW
            mPaint.color = if(status.first.second) mColorStatusActive else mColorStatusDef
            canvas.drawLine(left, y, splitX - mDp, y, mPaint)

            // NEXT
            mPaint.color = if(status.second.second) mColorStatusOder else mColorStatusDef
            canvas.drawLine(splitX + mDp, y, right, y, mPaint)

        }





        //////////////// Slider ////////////////////
        val centerY = mRectVisible.centerY()
        val left = mRectVisible.left + mDp * 24
        val right = mRectVisible.right - mDp * 24

        drawSlider(canvas, centerY, left, right, mOpenFraction)
    }

    /**
     * Set on each draw and read by onScroll, so dragging uses the last drawn layout. It is 0
     * before the first draw.
     */
    private var mDivision: Float = 0f

    private fun drawSlider(canvas: Canvas, centerY: Float, left: Float, right: Float, alpha: Float) {


        val line = 2 * mDp

        // five segments separated by four gaps
        val tmpDivision = (right - left - line * 4) / 5
        // One full step, a segment plus a gap. Example: a 300px track with 2dp = 2px gives (300 −
        // 8) / 5 = 58.4 per segment and 60.4 per step.
        mDivision = tmpDivision + line

        // The track is skipped while the card is closed, but mDivision and the pointer are still
        // updated.
        if(alpha > 0) {


            //base line
            mPaint.color = V2Helper.getColor(alpha, 0xFF000000.toInt())
            mPaint.strokeWidth = 2 * mDp
            canvas.drawLine(left, centerY, right, centerY, mPaint)



            mPaint.strokeWidth = 6 * mDp
            // Included segments plus whole extra segments. The fractional remainder is drawn after
            // the loop.
            val streamsCount = mStreams + mStreamsAdditional.toInt()


            var tmpLeft = left
            for (index in 0 until streamsCount) {

                mPaint.color = V2Helper.getColor(
                    alpha, if (index < mStreams) {
                        mColorAccent
                    } else V2Helper.getColorDiff(mSliderFocusFraction, 0xFFAEAEAE.toInt(), 0xFFFFFFFF.toInt())
                )
                canvas.drawLine(tmpLeft, centerY, tmpLeft + tmpDivision, centerY, mPaint)


                // focus
                if(index < mStreams && mSliderFocusFraction > 0){
                    mPaint.color = V2Helper.getColor(
                        mSliderFocusFraction, mColorFocusDark
                    )
                    canvas.drawLine(tmpLeft, centerY, tmpLeft + tmpDivision, centerY, mPaint)
                }


                tmpLeft += line + tmpDivision
                // Puts the included-count label over the gap after the last included segment.
                if (index == mStreams - 1) {
                    // label with the count of included streams
                    mPaint.color = 0xFFFFFFFF.toInt()
                    mPaint.alpha = (255 * 0.7F * mOpenFraction).toInt()
                    val value = mStreams.toString()
                    canvas.drawText(
                        value, tmpLeft - mPaint.measureText(value) / 2, centerY - mTextHeight16, mPaint)
                }
            }

            // The partial segment reuses the paint left from the last loop pass. Example: 2.25
            // extra streams draws a quarter segment.
            val progress = mStreamsAdditional - mStreamsAdditional.toInt()
            if (progress > 0){
                canvas.drawLine(tmpLeft, centerY, tmpLeft + progress * tmpDivision, centerY, mPaint)
            }
        }

        //pointer
        val position = mStreams + mStreamsAdditional
        mPointer.pointerAlpha = alpha
        mPointer.color = mColorAccent

        // The x offset is scaled by alpha, so the pointer slides toward the left edge as the card
        // closes. The y position rises by one more pointer height as the card opens.
        val pointerLeft = left + ((tmpDivision + line) * position - 1 - mPointer.bounds.width() / 2) * alpha
        val height = (mPointer.bounds.height() + 4 * mDp) / 2
        mPointer.setCoords(pointerLeft, centerY - height - height * alpha)

        mPointer.draw(canvas)

    }

    /**
     * The button takes clicks only while the card is open, and it takes focus only when the card
     * opens with focus.
     */
    override fun onOpen(isFocus: Boolean) {
        if (::mButton.isInitialized) mButton.apply {
            isClickable = true
            if (isFocus) mFocused = true
        }
    }

    /**
     * Clears the button's clickability and focus, and releases the slider before the card closes.
     */
    override fun onPreClose() {
        if (::mButton.isInitialized) mButton.apply {
            isClickable = false
            mFocused = false
            setMSliderFocus(false)
        }
    }

    private val mDetector: GestureDetectorCompat = GestureDetectorCompat(context, MyGestureListener())

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The gesture detector goes first. An ACTION_UP after a drag that no fling handled snaps
        // to the nearest whole count and releases the slider.
        if(mDetector.onTouchEvent(event)) return true

        if(event.action == MotionEvent.ACTION_UP){
            if(mSliderFocus){
                animateTo(Math.round(mStreamsAdditional))
                setMSliderFocus(false)
                return true
            }
        }

        return super.onTouchEvent(event)
    }


}
