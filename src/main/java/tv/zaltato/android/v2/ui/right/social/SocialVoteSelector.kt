/*
 * Shows one channel poll at a time and lets the user step through the list with an up and a down
 * button. The list comes from Votes. Each change of mSelectedIndex writes the chosen vote's code
 * back to Votes.selectedVote, updates which buttons are enabled and starts a vertical slide
 * between the old and new entries. Observers are registered on attach and removed on detach. An
 * indeterminate progress bar stays until votes are available. D-pad keys move focus between the
 * two buttons, and center or enter clicks the focused one.
 */
package tv.zaltato.android.v2.ui.right.social

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ProgressBar
import kotlin.jvm.JvmOverloads
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.data.Votes
import tv.zaltato.android.v2.ui.common.MyImageButton

class SocialVoteSelector @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    SocialControl(context, attrs, defStyleAttr), Votes.Observer, Data.DataChannelObserver {

    /**
     * Animates from the old index to the new one as floats. Each frame goes through the
     * mSelectFraction setter, which invalidates, so onDraw sees in-between positions such as 2.4.
     */
    private val mSelectAnimator = ValueAnimator().apply { addUpdateListener { mSelectFraction = it.animatedValue as Float } }
    //Голосования на канале
    private var mVotes: ArrayList<Votes.Vote>? = null

    //Кнопка голосования вверх
    private val mButtonUp: MyImageButton
    //Кнопка голосования вниз
    private val mButtonDown: MyImageButton

    init {
        mButtonUp = MyImageButton(context).apply {
            setDrawable(R.drawable.ic_arrow_up_white)
            x = 16 * mDp
            y = 8 * mDp
            setOnClickListener {
                AppSingleton.sendEvent("right", "vote", "down")
                mSelectedIndex = mSelectedIndex - 1

            }
            // Both buttons start disabled. The mSelectedIndex setter enables them once a list
            // arrives.
            enable = false
        }
        addView(mButtonUp)

        mButtonDown = MyImageButton(context).apply {
            setDrawable(R.drawable.ic_arrow_down)
            x = 16 * mDp
            y = 56 * mDp
            setOnClickListener {
                AppSingleton.sendEvent("right", "vote", "down")
                mSelectedIndex = mSelectedIndex + 1
            }
            enable = false
        }
        addView(mButtonDown)

        // Clears the will-not-draw flag so onDraw is called for this container.
        setWillNotDraw(false)
    }

    override fun onDataChannelChangeActive(channel: Channel?, position: Int) {
        // A null channel stores 0 as the current channel id.
        Votes.mCurrentChannelId = channel?.id?:0
    }

    //Дробное значение для отрисовки анимации перечленелия голосований
    private var mSelectFraction:Float = 0.0f
    private set(value) {
        field = value
        invalidate()
    }
    //Установка активного голосования
    private var mSelectedIndex:Int = -1
    private set(value) {
        if(field != value) {
            // Writes Votes.selectedVote only for a real entry. The index -1 (empty title) leaves
            // it unchanged.
            if(value >= 0 && (mVotes?.size ?: 0) > 0){
                mVotes?.get(value)?.apply { Votes.selectedVote = code }
            }

            // Up is enabled from index 1 on. Down is enabled up to the second-to-last index. With
            // no list, lastIndex falls back to -1, so Down stays disabled.
            mButtonUp.enable = value > 0
            mButtonDown.enable = value < (mVotes?.lastIndex ?: -1)
            // Stops any running slide so two animations never drive mSelectFraction at once.
            mSelectAnimator.cancel()

            // Animation happens only between two real entries; for example, 2→3 animates 2.0→3.0.
            // Any move to or from -1 jumps straight to the new value.
            if(field >= 0 && value >= 0){
                mSelectAnimator.setFloatValues(field.toFloat(), value.toFloat())
                mSelectAnimator.start()
            }else{
                mSelectFraction = value.toFloat()
                invalidate()
            }
            // field is assigned last because the branches above still need the old index.
            field = value
        }
    }

    override fun onVotesUpdated() {
        mVotes = Votes.getVotes()
        // A new list always resets the selection to the first vote, or to -1 (the empty title)
        // when there are none. The setter does nothing when the index is unchanged, so a new
        // list at the same index passes through -1 first.
        val index = if(mVotes?.size ?: 0 > 0) 0 else -1
        if (mSelectedIndex == index) mSelectedIndex = -1
        mSelectedIndex = index
        // Votes have arrived, so the loading bar is no longer needed.
        removeView(mProgress)
    }

    override fun onAttachedToWindow() {
        Votes.registerObserver(this)
        Data.getInstance().registerChannelObserver(this)
        // Pushes the currently active channel right away instead of waiting for a change callback.
        onDataChannelChangeActive(Data.getInstance().activeChannel, Data.getInstance().activePosition)
        if(!Votes.isAvailable()){
            addView(mProgress)
        }else{
            onVotesUpdated()
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        Votes.unregisterObserver(this)
        Data.getInstance().unregisterChannelObserver(this)
        removeView(mProgress)
        super.onDetachedFromWindow()
    }

    //Область для текста
    private val mRect = Rect()
    //Текст блока
    private val mTitle = resources.getString(R.string.vote_empty)
    //Кисть для текста
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typefaces.getTypefase(true)
    }

    //Высота для текста
    private val mTextHeight24 = run {mPaint.textSize = 24 * mDp ; Rect().apply { mPaint.getTextBounds("0",0,1, this) }.height()}
    private val mTextHeight18 = run {mPaint.textSize = 18 * mDp ; Rect().apply { mPaint.getTextBounds("0",0,1, this) }.height()}

    override fun onDraw(canvas: Canvas) {
        canvas.getClipBounds(mRect)
        canvas.clipRect(mRect)


        mPaint.textSize = 24 * mDp
        // Draws all text at 70% opacity (alpha 178).
        mPaint.alpha = (255 * 0.70f).toInt()
        if(mSelectedIndex < 0){
            canvas.drawText(mTitle, 72 * mDp, mTextHeight24 + 16 * mDp, mPaint)
        }else {
            // This is the offset from the target position. For a move 2→3, it starts at -1, so the
            // new vote is drawn one view height lower and slides up as the value reaches 0.
            val fraction = mSelectFraction - mSelectedIndex
            (if (mVotes?.size ?: 0 > mSelectedIndex) mVotes?.get(mSelectedIndex) else null)?.let {vote ->
                val y = mTextHeight24 + 16 * mDp
                mPaint.textSize = 24 * mDp
                canvas.drawText(vote.title, 72 * mDp, y - height * fraction, mPaint)
                mPaint.textSize = 18 * mDp
                // The description line sits one 18dp text height plus 16dp below the title.
                canvas.drawText(vote.text, 72 * mDp, y + mTextHeight18 + 16 * mDp  - height * fraction, mPaint)
            }
            // The neighbouring vote is drawn only during a slide. With fraction -1, deltaFraction
            // is 0, so the previous vote starts in place. At -0.5 it sits half a height higher.
            if(fraction != 0.0f) {
                (mVotes?.get(if(fraction < 0) mSelectedIndex - 1 else mSelectedIndex + 1))?.let {vote ->
                    val side = if (fraction < 0) -1f else 1f
                    val deltaFraction = side - fraction
                    val y = mTextHeight24 + 16 * mDp
                    mPaint.textSize = 24 * mDp
                    canvas.drawText(vote.title, 72 * mDp, y + height * deltaFraction, mPaint)
                    mPaint.textSize = 18 * mDp
                    canvas.drawText(vote.text, 72 * mDp, y + mTextHeight18 + 16 * mDp + height * deltaFraction, mPaint)
                }
            }
        }
    }

    //Колесо загрузки
    val mProgress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {

        // The negative top margin pulls the bar up by 7dp.
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        (layoutParams as FrameLayout.LayoutParams).topMargin = (-7 * mDp).toInt()
        isIndeterminate = true
    }

    override fun setFocus(focus: Boolean, direction: Int):Boolean {
        if(focus) {
            // Focus arriving from below (FOCUS_UP) lands on Down; any other direction lands on Up.
            // The method always reports that it took focus.
            if(direction == FOCUS_UP) mButtonDown.mFocused = true else mButtonUp.mFocused = true
        }else{
            mButtonDown.mFocused = false
            mButtonUp.mFocused = false
        }
        return true
    }

    override fun isFocused(): Boolean {
        return mButtonDown.mFocused || mButtonUp.mFocused
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when(keyCode){
            // Moves focus only inside the control. Otherwise the key goes to super, so focus can
            // leave at the edges.
            KeyEvent.KEYCODE_DPAD_DOWN -> if(mButtonUp.mFocused){
                mButtonUp.mFocused = false
                mButtonDown.mFocused = true
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> if(mButtonDown.mFocused){
                mButtonDown.mFocused = false
                mButtonUp.mFocused = true
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when(keyCode){
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                // The focused button is clicked on key release. The event is still passed on to
                // super afterwards.
                if (mButtonDown.mFocused) mButtonDown.callOnClick()
                if (mButtonUp.mFocused) mButtonUp.callOnClick()
            }
        }

        return super.onKeyUp(keyCode, event)
    }
}
