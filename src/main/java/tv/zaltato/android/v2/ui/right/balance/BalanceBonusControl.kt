/*
 * A right-panel form field for entering a 16-digit promo code. A click opens a full-screen editor
 * placed over the field's input line. Each edit clears the editor's error, and once the text
 * reaches 16 characters the code is sent to MeData.getPromoCodeInfo. On success the editor closes
 * and a message built from the returned amounts is stored for onDraw to paint under the masked
 * placeholder; on error the message is shown in the editor. onDraw also fills mRectF, which
 * onClick uses to position the editor, so the field needs to have been drawn before a click places
 * the editor where the line is.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.os.Handler
import android.os.Looper
import tv.zaltato.android.R
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.FullScreenEditView
import tv.zaltato.android.v2.ui.right.RightFormControl
import tv.zaltato.android.v2.utils.V2Helper

class BalanceBonusControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RightFormControl(context, attrs, defStyleAttr) {
    private val text: String
    private var mTextResult: String
    private val mTextCode = "**** **** **** ****"

    init {
        setOnClickListener { onClick() }

        text = resources.getString(R.string.right_bonus_title)
        mTextResult = ""
    }

    private fun onClick() {
        // Each new edit session drops the previous result message; the screen only changes on the
        // next redraw.
        mTextResult = ""

        val context = context
        val view = FullScreenEditView(context)
        view.gravity = Gravity.CENTER

        // Screen position of this view, used below to turn the view-local mRectF into screen
        // coordinates for the full-screen editor.
        val xy = V2Helper.getLocationOnScreen(this)

        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Clears a previous rejection as soon as the user edits the text again.
                view.setError(null)
                // the promo code is checked once all 16 digits are entered
                if ((s?.length ?: 0) >= 16) {
                    view.wait = true

                    // The non-null assertion holds because the length check above cannot pass when
                    // s is null. Both callbacks post to the main looper before touching views.
                    MeData.getPromoCodeInfo(context, s!!.toString(), object : MeData.PromoCodeCallback {
                        override fun success(money: Int, bonus: Int) {
                            Handler(Looper.getMainLooper()).post {
                                view.wait = false
                                view.close()

                                // Amounts arrive in hundredths: money 2500 with bonus 0 picks the
                                // money-only string with 25.0, and both zero falls through to the
                                // plain success string.
                                mTextResult = if (bonus > 0 && money > 0) {
                                    context.getString(R.string.right_balance_bonus_ok_uah_bonus, money / 100f, bonus / 100f)
                                } else if (bonus > 0) {
                                    context.getString(R.string.right_balance_bonus_ok_bonus, bonus / 100f)
                                } else if (money > 0) {
                                    context.getString(R.string.right_balance_bonus_ok_uah, money / 100f)
                                } else context.getString(R.string.right_balance_bonus_ok)
                                // Repaints so onDraw shows the new mTextResult.
                                this@BalanceBonusControl.invalidate()
                            }
                        }

                        override fun error(message: String?) {
                            Handler(Looper.getMainLooper()).post {
                                view.wait = false
                                view.setError(message ?: "")
                            }
                        }
                    })
                }
            }
        })

        // Shifts mRectF itself in place by the screen offset; the next onDraw resets it to
        // view-local coordinates.
        val rect = mRectF.also { it.offsetTo(xy[0] + it.left, xy[1] + it.top) }

        view.show(rect, "")
    }

    override fun onDraw(canvas: Canvas) {
        canvas.getClipBounds(mRect)
        mPaint.textSize = 20 * mDp
        mPaint.color = Color.WHITE
        mPaint.alpha = (255f * 0.7).toInt()
        canvas.drawText(text, mPadding, mTextHeight20, mPaint)

        val centerY = mRect.centerY() + mTextHeight20
        // Full-width band from 24dp plus one text height above the line to 16dp below it; it
        // serves as the focus highlight here and as the editor's placement in onClick.
        mRectF.set(0f, centerY - 24 * mDp - mTextHeight20, this.width.toFloat(), centerY + 16 * mDp)
        if (mFocusedFraction > 0) {
            mPaint.color = V2Helper.getColor(mFocusedFraction, mFocusColor)
            canvas.drawRoundRect(mRectF, 2 * mDp, 2 * mDp, mPaint)
            // The line brightens from 70% white unfocused to full white at mFocusedFraction 1 (0.3
            // × 1 + 0.7).
            mPaint.color = V2Helper.getColor(0.3f * mFocusedFraction + 0.7f, Color.WHITE)
        }

        canvas.drawLine(mPadding, centerY,  mRect.right - mPadding, centerY, mPaint)

        // The alpha is applied after the color, so the placeholder is drawn at 30% opacity in
        // whatever color the line used, centered horizontally 8dp above the line.
        mPaint.alpha = (255f * 0.3).toInt()
        canvas.drawText(mTextCode, (this.width - mPaint.measureText(mTextCode)) / 2, centerY - 8 * mDp, mPaint)

        // The result text is drawn in a smaller 12dp size below the band.
        if (mTextResult.isNotEmpty()) {
            mPaint.alpha = (255f * 0.7).toInt()
            mPaint.color = Color.WHITE
            mPaint.textSize = mDp * 12
            canvas.drawText(mTextResult, mPadding, centerY + 24 * mDp + mTextHeight14, mPaint)
        }
    }
}
