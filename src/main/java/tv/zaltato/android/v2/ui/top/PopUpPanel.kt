/*
 * Shows a top bar that slides down from above its own top edge to show the active channel's number
 * and EPG info, and hides itself again after a timeout. A channel change from Data calls setOpen,
 * which animates openFraction from its current value toward 1 or 0; each frame moves the panel,
 * recolors it and updates the open state passed to the EPG view. uiOpenFraction is a second
 * fraction combined with openFraction in every one of these calculations. Focus arrives through
 * UiDriver focus callbacks, after which D-pad keys step across the AppBarButton children and digit
 * keys build a channel number to jump to. onFinishInflate must bind the lateinit views before
 * onAttachedToWindow registers the observers and pushes the current channel.
 */
package tv.zaltato.android.v2.ui.top

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

import com.google.android.material.snackbar.Snackbar

import me.zaltato.android.ZaltatoMeSdk

import tv.zaltato.android.R
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.UiDriverObserver
import tv.zaltato.android.v2.ui.right.RightPanel
import tv.zaltato.android.v2.ui.right.RightRoot

class PopUpPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int =
        0) : ConstraintLayout(context, attrs, defStyleAttr), UiDriverObserver, Data.DataChannelObserver, View.OnClickListener {

    /**
     * Base RGB for the background; updateColor supplies the alpha.
     */
    private val color: Int = ContextCompat.getColor(context, R.color.blue_grey_800)

    /**
     * open is the requested target, while openState is true whenever either fraction is above zero
     * and is mirrored to mEpgView.open.
     */
    private var open = false
    private var openState = false
    private var openFraction = 0f
    private val openHandler = Handler()

    private var mFocused = false
    private var attached = false
    /**
     * Child index of the focused AppBarButton, or -1 when the panel holds no focus.
     */
    private var mFocusIndex = -1

    private var uiOpenFraction = 0f
    /**
     * Records whether the first press of LEFT/RIGHT was consumed, so repeats and the key-up return
     * the same answer.
     */
    private var onHandleKey = false

    private val openAnimator = ValueAnimator()
    /**
     * Number typed so far with digit keys; 0 means nothing is pending.
     */
    private var mDigits = 0
    private val mDigitsHandler = Handler()
    private lateinit var mChannelNum: TextView

    private lateinit var mEpgView: AppBarChannelView

    init {
        openAnimator.interpolator = LinearOutSlowInInterpolator()
        openAnimator.addUpdateListener { animation ->
            setOpenFraction(animation.animatedValue as Float)
            updatePosition()
            updateColor()
        }
    }

    override fun onClick(v: View) {
        // The cast means the view's context must be an Activity, or this throws.
        if(v.id == R.id.user) {
            val sdk = ZaltatoMeSdk.getInstance(context)
            sdk.showCabinet(context as Activity, 100, Auth.accountName)
        }
        else {
            Snackbar.make(this, "Click Button " + v.id, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onUiChangeFocus(oldView: View?, newView: View?) {
        // Focus entering this panel picks an entry button by origin: coming from RightRoot takes
        // the last button, from RightPanel the first button at index 1 or above, and otherwise
        // index 0, which setMFocusIndex then moves forward to a visible button.
        if (newView?.id ==id) {
            if (oldView is RightRoot) {
                for (i in childCount - 1 downTo 0) {
                    if (getChildAt(i) is AppBarButton) {
                        setMFocusIndex(i)
                        break
                    }
                }
            } else if (oldView is RightPanel) {
                for (i in 1 until childCount) {
                    if (getChildAt(i) is AppBarButton) {
                        setMFocusIndex(i)
                        break
                    }
                }
            } else {
                setMFocusIndex(0)
            }
            setMFocused(true)
        } else {
            setMFocusIndex(-1)
            setMFocused(false)
        }
        super.onUiChangeFocus(oldView, newView)
    }

    override fun onDataChannelChangeActive(activeChannel: Channel?, activePosition: Int) {
        mEpgView.channel = activeChannel
        // %03d zero-pads, so channel number 7 shows as "007".
        mChannelNum.text = if (activeChannel != null)
            String.format("%03d", activeChannel.number)
        else
            "---"
        // The pop-up only appears while the main UI is closed; setOpen(true) also restarts the
        // auto-hide timer.
        if (!UiDriver.open)
            setOpen(true);
    }

    override fun onUiOpen(open: Boolean) {
        // Opening the main UI hides the pop-up, while closing it leaves the pop-up as it is.
        if (open) {
            setOpen(false)
        }
    }

    override fun onUiOpenFraction(oldFraction: Float, openFraction: Float) {
    }

    private fun setMFocused(focused: Boolean) {
        if (focused != mFocused) {
            mFocused = focused
        }
    }

    private fun setMFocusIndex(focusIndex: Int) {
        if (focusIndex == mFocusIndex)
            return

        // Skip hidden or non-button children in the direction of movement
        var fixIndex = focusIndex
        // Walks from the requested index in the direction of travel until it reaches a visible
        // AppBarButton; from 2 toward 3, with child 3 hidden and child 4 a button, focus lands on
        // 4.
        if (focusIndex >= 0) {
            while (0 <= fixIndex && fixIndex < childCount) {
                if (getChildAt(fixIndex) is AppBarButton && getChildAt(fixIndex).visibility == View.VISIBLE)
                    break;
                if (focusIndex > mFocusIndex)
                    fixIndex++
                else
                    fixIndex--
            }
        }
        // If the walk ran off either end, fixIndex is childCount, or -1 without -1 having been
        // asked for, so focus stays where it was; a negative request clears focus.
        if (-1 <= fixIndex && fixIndex < childCount && (fixIndex >= 0 || focusIndex < 0)) {
            if (0 <= mFocusIndex && mFocusIndex < childCount) {
                (getChildAt(mFocusIndex) as AppBarButton).mFocused = false
            }
            mFocusIndex = fixIndex
            if (0 <= mFocusIndex && mFocusIndex < childCount) {
                (getChildAt(mFocusIndex) as AppBarButton).mFocused = true
            }
        }
    }

    private fun setOpenState(open: Boolean) {
        if (open != openState) {
            openState = open
            if (::mEpgView.isInitialized)
                mEpgView.open = open
        }
    }

    private fun setOpenFraction(fraction: Float) {
        if (fraction != openFraction) {
            openFraction = fraction
            // Either source being even partly open counts as open.
            setOpenState(openFraction > 0 || uiOpenFraction > 0)
        }
    }

    private fun setOpen(open: Boolean) {
        if (open != this.open) {
            // The animator restarts from the current openFraction, so reversing mid-slide
            // continues from the present position without a jump.
            openAnimator.cancel()
            openAnimator.setFloatValues(openFraction, if (open) 1f else 0f)
            openAnimator.start()
            this.open = open
        }
        // Every open request, including a repeat, clears pending posts and schedules a hide after
        // TIMEOUT_OPEN.
        if(open) {
            openHandler.removeCallbacksAndMessages(null);
            openHandler.postDelayed({-> setOpen(false)}, TIMEOUT_OPEN)
        }
    }

    private fun setUiOpenFraction(fraction: Float) {
        if (fraction != uiOpenFraction) {
            uiOpenFraction = fraction

            setOpenState(openFraction > 0 || uiOpenFraction > 0)

            updateColor()
        }
    }


    override fun onFinishInflate() {
        super.onFinishInflate()
        mChannelNum = findViewById(R.id.channelNumber)
        mEpgView = findViewById(R.id.epg)
        for(i in 0 until childCount) {
            val v = getChildAt(i)
            if (v is AppBarButton) {
                v.setOnClickListener(this)
                // The logo must be an AppBarButtonExpandable for this cast; it shows "/" plus the
                // pack name in uppercase.
                if (v.id == R.id.logo) {
                    (v as AppBarButtonExpandable).text = "/" + Data.getInstance().packName.uppercase()
                }
            }
        }

    }

    private fun updateColor() {
        if (openFraction > 0)
            // Alpha is (1 - uiOpenFraction) * 0.87 * 255, so it is 221 at uiOpenFraction 0 and 0
            // at 1; while openFraction is 0 the background stays transparent.
            setBackgroundColor(Color.argb(((1 - uiOpenFraction) * 0.87 * 255).toInt(),
                    Color.red(color), Color.green(color), Color.blue(color)))
        else
            setBackgroundColor(Color.TRANSPARENT)
    }

    private fun updatePosition() {
        // The larger fraction decides the offset: with height 120 and fraction 0.25, y is -90; at
        // 0 the bar sits fully above its own top edge.
        y = -height * (1 - Math.max(openFraction, uiOpenFraction))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        Data.getInstance().registerChannelObserver(this)
        // Current UI and channel values are pushed once before registering, and the channel push
        // can open the pop-up at once.
        onUiOpenFraction(UiDriver.openFraction, UiDriver.openFraction)
        onDataChannelChangeActive(Data.getInstance().activeChannel, Data.getInstance().activePosition);
        UiDriver.registerObserver(this)
        updatePosition()
    }

    override fun onDetachedFromWindow() {
        attached = false
        // Cancels a pending channel lookup so it cannot run after detach.
        mDigitsHandler.removeCallbacksAndMessages(null)
        mDigits = 0
        super.onDetachedFromWindow()
        Data.getInstance().unregisterChannelObserver(this)
        UiDriver.unregisterObserver(this)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // y depends on height, so a resize must reposition the panel.
        if (attached)
            updatePosition()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Only the first press clicks; the key is consumed even when no button is focused.
                if (event.repeatCount == 0 && 0 <= mFocusIndex && mFocusIndex < childCount && getChildAt(mFocusIndex) is AppBarButton)
                    (getChildAt(mFocusIndex) as AppBarButton).callOnClick()
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // LEFT is handled only when a child exists before the current one.
                val handle = mFocusIndex > 0
                if (event.repeatCount == 0)
                    onHandleKey = handle
                if (handle)
                    setMFocusIndex(mFocusIndex - 1)
                return onHandleKey
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val handle = mFocusIndex < childCount - 1
                if (event.repeatCount == 0)
                    onHandleKey = handle
                if (handle)
                    setMFocusIndex(mFocusIndex + 1)
                return onHandleKey
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Key-up mirrors the decision made on the first key-down.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> return onHandleKey
            else -> return super.onKeyUp(keyCode, event)
        }
    }

    private fun setMDigits(mDigits: Int) {
        this.mDigits = mDigits
        if(mDigits > 0)
            // Pads with dashes: 5 shows "--5", 42 shows "-42" and 123 shows "123".
            mChannelNum.text = if (mDigits in 0..9) "--" + mDigits else if (mDigits in 10..99) "-" + mDigits else mDigits.toString()
        else
            mChannelNum.text = if (Data.getInstance().activeChannel != null)
                String.format("%03d", Data.getInstance().activeChannel!!.number)
            else
                "---"
    }

    fun onDigitKey(digit: Int) {
        // Each digit cancels the previous pending lookup, so only the last one fires.
        mDigitsHandler.removeCallbacksAndMessages(null);
        setOpen(true);
        // Appends the digit: a pending 4 followed by digit 2 gives 42.
        setMDigits(this.mDigits * 10 + digit)
        mDigitsHandler.postDelayed({
            // Linear search by channel number; a match is activated by its id, and no match shows
            // a message with the typed number; both paths reset the typed number.
            for (i in 0 until Data.getInstance().channels.size()) {
                val ch = Data.getInstance().channels.valueAt(i)
                if(ch.number == mDigits) {
                    Data.getInstance().setActiveChannel(ch.id)
                    setMDigits(0)
                    return@postDelayed
                }
            }
            Snackbar.make(this, String.format(resources.getString(R.string.channel_number_not_found), mDigits), Snackbar.LENGTH_LONG).show();
            setMDigits(0)
        }, if(mDigits < 100) 1500 else 0)
    }



    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consumes every touch so it does not reach views underneath.
        return true;
    }

    companion object {
        /**
         * Auto-hide delay in milliseconds.
         */
        private const val TIMEOUT_OPEN: Long = 3000
    }

}
