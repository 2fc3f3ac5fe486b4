/*
 * Custom view that collects a six-digit code in underlined boxes drawn on a canvas, with an
 * optional hint above, an error line below and a spinner at the top right. Digits arrive either as
 * key events in onKeyDown or, when autoSubmit is set, as text typed into the private Editable,
 * whose TextWatcher callback sends them to the same setNumber path. The code here keeps exactly
 * one DigitBox marked active, and every edit or arrow key moves that mark. Once no box is empty,
 * the joined string goes to onEnterCode. onSizeChanged must run with a positive width before
 * onDraw can draw any boxes, because it sizes the shared boxRect.
 */
package tv.zaltato.cabinet.profile.fragments

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputType
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat

import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import codeinput.DigitBox
import codeinput.DigitInputConnection

import kotlin.math.roundToInt

import util.colorFromAttr as themeColor

import tv.zaltato.android.R

import utils.dp

class TwoFactorCodeEdit @JvmOverloads constructor(context: Context, attrs: AttributeSet) : View(context, attrs), TextWatcher {
    companion object {
        /**
         * Index of the box that starts out active; digitBoxes marks only this one active on
         * creation.
         */
        const val DEFAULT_INDEX = 0
    }

    /**
     * Main is used for the hint, underlines and digits, accent for the focused active underline,
     * and error for the message and for the hint and other underlines while error is set.
     */
    private val colorMain = context.themeColor(R.attr.colorMain)
    private val colorError = ContextCompat.getColor(context, R.color.error)
    private val colorAccent = context.themeColor(R.attr.themeAccent)
    /**
     * Shared by underlines and digit glyphs; onSizeChanged sets its textSize from the box width.
     */
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = context.dp(2).toFloat()
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }
    /**
     * Gap in pixels between a digit's baseline and its underline.
     */
    private val bottomOffset = context.dp(4)
    /**
     * Template box reused by onDraw: onSizeChanged sets its size and onDraw moves it along the
     * row, so it stays empty and no boxes are drawn until the view has a width.
     */
    private val boxRect = Rect()
    /**
     * Backing text for the input method path; init attaches this view to it as a TextWatcher span,
     * so edits reach afterTextChanged.
     */
    private val textBuffer: Editable = Editable.Factory.getInstance().newEditable("")
    /**
     * Setting the hint remeasures it with textPaint, and hintHeight then places the hint baseline,
     * the top of the box row and the error line.
     */
    var hint = ""
        set(value) {
            field = value
            val rect = Rect()
            textPaint.getTextBounds(value, 0, value.length, rect)
            hintHeight = rect.height()
        }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        // 14 scaled pixels, so the hint follows the user's font size setting.
        textSize = context.resources.displayMetrics.scaledDensity * 14
    }
    var hintHeight = 0
    private val digitBoxes = ArrayList<DigitBox>(6).apply {
        for (index in 0..5) {
            add(DigitBox(index == DEFAULT_INDEX))
        }
    }
    private var inProgress = false
    /**
     * Drawn under the boxes; setNumber, delete and arrow moves reset it to null.
     */
    var error: String? = null
    /**
     * Swapping drawables stops the old one and moves the callback to this view, so the spinner's
     * redraw requests are accepted through verifyDrawable.
     */
    private var progressDrawable: CircularProgressDrawable? = null
        set(value) {
            if (field != value) {
                field?.stop()
                field?.callback = null
                field = value
                value?.callback = this
            }
        }
    /**
     * Receives the digits joined, for example "123456", whenever a digit is entered while no box
     * is left empty.
     */
    var onEnterCode: ((String) -> Unit)? = null
    /**
     * When false, afterTextChanged ignores text from the input connection and only key events
     * enter digits.
     */
    var autoSubmit: Boolean = false

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        // Tapping focuses the view and asks for the soft keyboard; onFocusChanged reuses this
        // through callOnClick.
        setOnClickListener {
            requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
        }
        // The span covers the whole buffer and is inclusive at both ends, so it stays attached as
        // text is inserted and cleared.
        textBuffer.setSpan(this, 0, textBuffer.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        Selection.setSelection(textBuffer, 0)
    }

    /**
     * The body runs only on a real change, so repeated calls neither restart the spinner nor hide
     * the keyboard again.
     */
    fun setProgress(value: Boolean) {
        if (inProgress != value) {
            inProgress = value
            val progressDrawable = if (value) {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
                // Radius 8dp and stroke 2dp; onDraw derives the spinner's bounds from these two
                // values.
                CircularProgressDrawable(context).apply {
                    setStyle(CircularProgressDrawable.DEFAULT)
                    setColorSchemeColors(Color.WHITE)
                    centerRadius = context.resources.displayMetrics.density * 8
                    strokeWidth = context.resources.displayMetrics.density * 2
                    start()
                }
            } else {
                null
            }
            this.progressDrawable = progressDrawable
            invalidate()
        }
    }

    /**
     * Writes into the active box and moves the active mark right, except at the last box, which
     * stays active so a further digit overwrites it and the callback fires again.
     */
    private fun setNumber(digit: String) {
        val digitBox = digitBoxes.find { box -> box.active } ?: return
        error = null
        digitBox.text = digit
        val digitIndex = digitBoxes.indexOf(digitBox)
        if (digitIndex < digitBoxes.lastIndex) {
            digitBox.active = false
            digitBoxes[digitIndex + 1].active = true
        }
        invalidate()
        if (digitBoxes.none { box -> box.text.isEmpty() }) {
            onEnterCode?.invoke(digitBoxes.joinToString(separator = "") { box -> box.text })
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Under autoSubmit, a lone numeric character such as "7" is forwarded as a digit, while longer
     * or non-numeric text is dropped.
     */
    override fun afterTextChanged(s: Editable) {
        if (autoSubmit && s.isNotEmpty()) {
            val text = s.toString()
            if (text.length == 1) {
                text.toIntOrNull()?.let { setNumber(it.toInt().toString()) }
            }
            // Clearing lets each edit arrive on its own; the resulting second callback sees empty
            // text and is stopped by the isNotEmpty check.
            s.clear()
        }
    }

    /**
     * Requests a numeric keyboard without the fullscreen extract editor.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        return DigitInputConnection(this)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val textPaint = textPaint
        val mainColor = colorMain
        val errorColor = colorError
        val boxRect = boxRect
        // The hint switches to the error colour while error is set.
        if (hint.length > 0) {
            textPaint.color = if (error == null) mainColor else errorColor
            canvas.drawText(hint, paddingLeft.toFloat(), (paddingTop + hintHeight).toFloat(), textPaint)
        }
        progressDrawable?.let { drawable ->
            val size = (drawable.centerRadius + drawable.strokeWidth).toInt() * 2
            drawable.setBounds(width - size - paddingRight, paddingTop, width - paddingRight, paddingTop + size)
            drawable.draw(canvas)
        }
        if (!boxRect.isEmpty) {
            val boxWidth = boxRect.width()
            val count = digitBoxes.size
            // The row reserves 1.5 box widths per box: at width 600 boxes are 50 px, totalWidth =
            // 9 * 50 = 450 and startX = 75.
            val totalWidth = (count * 1.5f).roundToInt() * boxWidth
            val startX = (width - totalWidth) / 2
            // The row starts one and a half hint heights below the top padding.
            val startY = paddingTop + (hintHeight * 1.5f).roundToInt()
            boxRect.offsetTo(startX, startY)
            digitBoxes.forEachIndexed { index, digitBox ->
                val digitIndex = index + 1
                val boxPaint = boxPaint
                // Accent only for the active box while the view is focused; otherwise the error
                // colour if error is set, else the main colour.
                boxPaint.color = if (!(!digitBox.active || !isFocused)) colorAccent else if (error == null) mainColor else errorColor
                // Setting color also resets alpha, so the half-alpha dimming is reapplied after
                // every colour change.
                if (inProgress) boxPaint.alpha = 128
                canvas.drawLine(
                    boxRect.left.toFloat(), boxRect.bottom.toFloat(),
                    boxRect.right.toFloat(), boxRect.bottom.toFloat(), boxPaint)
                if (digitBox.text.isNotEmpty()) {
                    boxPaint.color = mainColor
                    if (inProgress) boxPaint.alpha = 128
                    canvas.drawText(digitBox.text,
                        boxRect.left + (boxRect.width() - boxPaint.measureText(digitBox.text)) / 2,
                        (boxRect.bottom - bottomOffset).toFloat(),
                        boxPaint)
                }
                // Wider gap between the two halves of the code
                if (digitBoxes.size / 2 == digitIndex) {
                    // After the third of six boxes (digitIndex 3) the step is two widths; every
                    // other step is 1.5 widths.
                    boxRect.offset((boxRect.width() * 2f).roundToInt(), 0)
                } else {
                    boxRect.offset((boxRect.width() * 1.5f).roundToInt(), 0)
                }
            }
        }
        error?.let {
            textPaint.color = errorColor
            // The error baseline sits at box height plus three hint heights below the top padding.
            canvas.drawText(it, paddingLeft.toFloat(), paddingTop + boxRect.height() + (hintHeight * 3f), textPaint)
        }
    }

    /**
     * Delete and digit keys are consumed even while in progress, but arrow keys are released then
     * so focus can move elsewhere.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val digitBoxes = digitBoxes
        when (keyCode) {
            KeyEvent.KEYCODE_DEL -> {
                if (inProgress) return true
                val digitBox = digitBoxes.find { box -> box.active }
                if (digitBox != null) {
                    error = null
                    val digitIndex = digitBoxes.indexOf(digitBox)
                    digitBox.text = ""
                    // Clears the active box and moves left, so repeated deletes empty the code
                    // from right to left; box 0 stays active.
                    if (digitIndex > 0) {
                        digitBox.active = false
                        digitBoxes[digitIndex - 1].active = true
                    }
                    invalidate()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (inProgress) return false
                val digitBox = digitBoxes.find { box -> box.active }
                if (digitBox != null) {
                    val digitIndex = digitBoxes.indexOf(digitBox)
                    when {
                        digitIndex > 0 -> {
                            digitBoxes[digitIndex].active = false
                            digitBoxes[digitIndex - 1].active = true
                            error = null
                            invalidate()
                            return true
                        }
                        // At the first box a held key is consumed so auto-repeat does not move
                        // focus out, while a single press returns false for normal focus
                        // navigation.
                        event.repeatCount > 0 -> {
                            return true
                        }
                    }
                }
                return false
            }
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                if (inProgress) return true
                // getNumber maps the key code to its digit character, for example KEYCODE_5 to
                // '5'.
                setNumber(event.keyCharacterMap.getNumber(keyCode).toString())
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (inProgress) return false
                val digitBox = digitBoxes.find { box -> box.active }
                if (digitBox != null) {
                    val digitIndex = digitBoxes.indexOf(digitBox)
                    when {
                        digitIndex < digitBoxes.lastIndex -> {
                            digitBoxes[digitIndex].active = false
                            digitBoxes[digitIndex + 1].active = true
                            error = null
                            invalidate()
                            return true
                        }
                        // Same edge rule as the left arrow, applied at the last box.
                        event.repeatCount > 0 -> {
                            return true
                        }
                    }
                }
                return false
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyUp(keyCode, event)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0) {
            // Box width is the view width over twice the count, and the height is 1.5 times that:
            // width 600 gives 50 by 75, with digits drawn at 50 px.
            val size = w / (digitBoxes.size * 2)
            val fSize = size.toFloat()
            val hSize = (fSize * 1.5f).roundToInt()
            boxRect.set(0, 0, size, hSize)
            boxPaint.textSize = fSize
        }
    }

    /**
     * Declares the view a text editor so the input method manager will connect to it.
     */
    override fun onCheckIsTextEditor(): Boolean = true

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // Gaining focus in touch mode runs the click listener, which brings up the soft keyboard.
        if (focused && isInTouchMode) {
            callOnClick()
        }
    }

    /**
     * Lets the progress drawable invalidate this view while it animates.
     */
    override fun verifyDrawable(who: Drawable): Boolean = who == progressDrawable || super.verifyDrawable(who)
}
