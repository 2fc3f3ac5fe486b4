/*
 * A card that starts or stops suspending the service. A button shows a start or stop label
 * depending on the selection state. Clicking it opens a confirmation dialog, and confirming sends
 * "suspend" or "abortCurrentSuspense" through the SDK. On success the card notifies its
 * select-card listener and disables the button. onDraw paints the background, title, description,
 * length text and icon, all interpolated by mOpenFraction. onOpen and onPreClose switch the
 * button's clickability and focus.
 */
package tv.zaltato.android.v2.ui.right.services

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.util.AttributeSet
import android.view.KeyEvent
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallback2
import me.zaltato.android.classes.ZaltatoMeCallbackSimple
import tv.zaltato.android.R
import tv.zaltato.android.data.Auth
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.ui.common.MyImageButton
import tv.zaltato.android.v2.ui.right.RightRowCard
import tv.zaltato.android.v2.utils.V2Helper

class ServicesCardSuspense @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RightRowCard(context, attrs, defStyleAttr) {
    private var mDrawable: Drawable? = null
    /**
     * Shared by the description and the length text; onDraw rewrites its alpha and size on every
     * frame.
     */
    private val mPaintText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typefaces.getTypefase(true)
        this.textSize = mDp * 16
    }
    private var mRectF: RectF = RectF()
    private val mTextTitle: String = resources.getString(R.string.service_suspend_title)
    private val mTextLen: String = context.getString(R.string.service_suspend_len)
    /**
     * Wrapped to the open card width minus 32dp, which leaves the 16dp side margins used in
     * onDraw; 3 is passed as the line limit.
     */
    private val mTextDescription: Array<String> = V2Helper.getStaticLayout(
        resources.getString(R.string.service_suspend_description),
        (mSizeOpen.first - mDp * 32).toInt(),
        mPaintText,
        3
    )
    internal lateinit var mButton: MyImageButton

    init {
        MyImageButton(context).apply {
            val dpSpace = (mDp * 8).toInt()
            // The initial label follows the selection state; the mSelectedFraction setter keeps it
            // in sync afterwards.
            setText(if (!mSelected) R.string.service_suspend_btn_start else R.string.service_suspend_btn_stop)
            setPadding(dpSpace, dpSpace, dpSpace, dpSpace)
            focusModeFraction = mSelectedFraction
            // The dialog appears 250ms after the click.
            setOnClickListener { postDelayed({ showDialog() }, 250) }
            // The button stays unclickable until onOpen enables it.
            setClickable(false)
            mButton = this
        }

        updateDrawable()
        addView(mButton)
    }

    override var mSelectedFraction: Float
        get() = super.mSelectedFraction
        set(value) {
            // Both checks compare the new value with the old one, so they must run before super is
            // assigned. For example, going from 0.4 to 0.6 switches to stop, while 0.6 to 0.7
            // changes nothing.
            if (value >= 0.5 && mSelectedFraction < 0.5)
                mButton.setText(R.string.service_suspend_btn_stop)
            if (value <= 0.5 && mSelectedFraction > 0.5)
                mButton.setText(R.string.service_suspend_btn_start)

            super.mSelectedFraction = value

            // Reads the value back through the getter after it has been stored.
            mButton.focusModeFraction = mSelectedFraction
        }


    private fun updateDrawable() {
        // mutate() keeps the alpha changes made in onDraw from touching other users of this
        // resource. The icon is scaled to 32dp height, keeping its aspect ratio: a 24x48 icon at
        // mDp=2 gets scale 64/48, which gives a width of 32.
        val drawable = V2Helper.getDrawable(context, R.drawable.ic_freeze_full_one)!!.mutate()
        val scale = mDp * 32 / drawable.intrinsicHeight
        drawable.setBounds(0, 0, (drawable.intrinsicWidth * scale).toInt(), (mDp * 32).toInt())
        mDrawable = drawable

        invalidate()
    }

    internal fun showDialog() {
        val bld = MaterialAlertDialogBuilder(context, R.style.Dialog)
        bld.setTitle(R.string.service_dialog_pause)
        // mSelected selects the stop wording; otherwise the start wording is used.
        bld.setMessage(if (mSelected) R.string.service_dialog_message_pause_stop else R.string.service_dialog_message_pause_start)
        bld.setPositiveButton(if (mSelected) R.string.service_dialog_pause_positive_stop else R.string.service_dialog_pause_positive_start) { _, _ -> tryChange() }
        bld.setNegativeButton(R.string.dialog_no, null)
        bld.show()
    }

    /**
     * When not selected the card requests "suspend", otherwise "abortCurrentSuspense". Both
     * callbacks post their UI work to the main looper and clear the working flag.
     */
    private fun tryChange() {
        UiDriver.setWorking(true)
        ZaltatoMeSdk.getInstance(context)
                .cabinetTvMethod(Auth.getAccountName(), "Service/SuspenseManager", if (!mSelected) "suspend" else "abortCurrentSuspense", null,
                        object : ZaltatoMeCallbackSimple() {
                            override fun onSuccess(message: String?) {
                                Handler(Looper.getMainLooper()).post {
                                    this@ServicesCardSuspense.onSelectCardListener?.onSelectCard()
                                    // After a successful change the button is disabled.
                                    this@ServicesCardSuspense.mButton.enable = false
                                }

                                UiDriver.setWorking(false)
                            }

                            override fun onError(error: ZaltatoMeCallback2.ZaltatoMeCallbackError?) {
                                UiDriver.setWorking(false)
                                Handler(Looper.getMainLooper()).post { Snackbar.make(this@ServicesCardSuspense, "Error set suspense: ${error?.error}", Snackbar.LENGTH_LONG).show() }
                            }
                        })
    }

    override fun getData(): Any? {
        return 0
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Only the first key-down triggers a click, so holding the key does not reopen the
                // dialog. Repeats are still consumed.
                if (event.repeatCount == 0) {
                    mButton.callOnClick()
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipRect(mRectVisible)

        // Кнопка
        this.mButton.apply {
            // The button sits at the bottom-left with a 16dp margin and fades in with the open
            // fraction.
            x = mRectVisible.left + 16 * mDp
            y = mRectVisible.bottom - 16 * mDp - height
            alpha = mOpenFraction
        }

        // Задник
        mPaint.color = backColor
        mRectF.set(mRectVisible)
        // The corner radius grows from 4dp when closed to 8dp when fully open.
        val radius = mDp * (mOpenFraction * 4 + 4)
        canvas.drawRoundRect(mRectF, radius, radius, mPaint)

        //Заголовок
        mPaint.textSize = mDp * 16
        // The first argument runs from 0.87 when closed to 1.0 when open.
        mPaint.color = V2Helper.getColor(mOpenFraction * 0.13f + 0.87f, 0xffffffff.toInt())
        canvas.drawText(mTextTitle, mRectF.left + 16 * mDp, mRectF.top + 16 * mDp + mTextHeight16, mPaint)

        drawRipple(canvas)

        // Описание
        var posY = mRectF.top + 32 * mDp + mTextHeight16 * 2
        if (mOpenFraction >= 0.5f) {
            // Alpha rises from 0 at half open to about 178 (0.7*255) fully open; at 0.75 it is 89.
            mPaintText.alpha = (255 * 0.7f * (mOpenFraction - 0.5f) * 2f).toInt()
            for (txt in mTextDescription) {
                canvas.drawText(txt, mRectF.left + 16 * mDp, posY, mPaintText)
                posY += mTextHeight16 + 4 * mDp
            }
        }

        // Size and alpha are reset so the length text is always drawn at 70% opacity, whatever the
        // description fade left.
        mPaintText.textSize = mDp * 16
        mPaintText.alpha = (255 * 0.7f).toInt()
        // The x position slides from the left margin to 16dp past the button as the card opens.
        // The y position rises by half the gap between the button height and the text height,
        // centring the text on the button.
        canvas.drawText(mTextLen, mRectVisible.left + 16 * mDp + (mButton.width + 16 * mDp) * mOpenFraction, mRectVisible.bottom - 16 * mDp - (mButton.getHeight() - mTextHeight16) / 2 * mOpenFraction,
                mPaintText)

        mDrawable?.let { drawable ->
            drawable.alpha = (255 * (0.87 + mOpenFraction * 0.13)).toInt()
            // Bounds keep their size from updateDrawable; only the origin moves, anchoring the
            // icon bottom-right with a 16dp margin.
            drawable.bounds.offsetTo((mRectVisible.right - 16 * mDp - drawable.bounds.width()).toInt(), (mRectVisible.bottom - 16 * mDp - drawable.bounds.height()).toInt())
            drawable.draw(canvas)
        }
    }

    /**
     * Focus is given only when requested, but clicks are always enabled.
     */
    override fun onOpen(isFocus: Boolean) {
        if (isFocus)
            mButton.mFocused = true

        mButton.setClickable(true)
    }

    /**
     * Undoes onOpen before the card closes.
     */
    override fun onPreClose() {
        mButton.setClickable(false)
        mButton.mFocused = false
    }
}
