/*
 * A single-line text field that opens as a popup over a dimming overlay. It grows out of the
 * screen bounds of a source view or rectangle, and on close it shrinks back into them. show()
 * stores those bounds in rect and passes the wrapping FrameLayout to Main.addPopUpView. Once
 * layout gives the field a size, onSizeChanged places it over rect, fades it in, grows it to full
 * size while mBackgroundAnimator runs the overlay from 0 to 1, and then restores mText and asks
 * for the keyboard. close() saves the text into mText, clears the field, animates back to rect
 * with the overlay running from 1 to 0, fades out and calls addPopUpView(null). Because rect is
 * read by onSizeChanged and close, show must run before the field is laid out.
 */
package tv.zaltato.android.v2.ui.common

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.activity.Main
import tv.zaltato.android.v2.utils.V2Helper

class FullScreenEditView : AppCompatEditText {
    /**
     * Multiplier from dp to pixels for the paddings below; at a density of 2, 16 dp becomes 32 px.
     */
    private val density = AppSingleton.getDefaultDensity()

    /**
     * getError and setError go through this label instead of the built-in error popup;
     * onSizeChanged sets its y to the field height so it sits just below the field.
     */
    private val mError = TextView(context).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setTextColor(ContextCompat.getColor(context, R.color.error))
        textSize = 12f
        setPadding(
                (16 * density).toInt(),
                (16 * density).toInt(),
                (16 * density).toInt(),
                (16 * density).toInt()
                  )
    }

    private var mView: View? = null

    /**
     * The setter only acts on a change, so setting true twice adds one WorkingStubView. Clearing
     * removes whatever view is last in mParent, then refocuses the field and asks for the
     * keyboard.
     */
    var wait: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                isEnabled = !value
                if (value) {
                    mParent.addView(WorkingStubView(context))
                } else {
                    if (mParent.childCount > 1) mParent.removeViewAt(mParent.childCount - 1)
                    requestFocus()
                    val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }

    private val rect = Rect()
    private val backColor: Int = ContextCompat.getColor(context, R.color.black_overlay)
    /**
     * Each frame passes the animated fraction and backColor to V2Helper.getColor to set the
     * overlay colour of mParent.
     */
    internal val mBackgroundAnimator: ValueAnimator = ValueAnimator()

    /**
     * The popup root handed to Main; it holds mError and this field, and a click on it outside the
     * field closes the popup.
     */
    private val mParent: FrameLayout

    internal var mText: String = ""
        set(value) {
            field = value
        }

    override fun getError(): CharSequence {
        return mError.text
    }

    override fun setError(error: CharSequence?) {
        mError.text = error
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            close()
            super.onKeyUp(keyCode, event)
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Returns true for every key-down, whatever the default handling returns.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)
        return true
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        GradientDrawable()
        val shape = GradientDrawable()
        shape.setColor(0xFFDEDEDE.toInt())
        shape.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        background = shape

        setTextColor(ContextCompat.getColor(context, R.color.blue_grey_800))
        textSize = 16f

        setPadding((8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt())

        // Full width of mParent and as tall as one line of text needs.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        mParent = FrameLayout(context)
        mParent.setPadding((8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt())
        mParent.setOnClickListener {
            close()
        }

        mBackgroundAnimator.addUpdateListener { animation ->
            mParent.setBackgroundColor(V2Helper.getColor(animation.animatedValue as Float, backColor))
        }

        setSingleLine()
        maxLines = 1
        // NO_EXTRACT_UI keeps the keyboard from replacing the field with its own full-screen
        // editor, so the animated field stays the one in view.
        imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
        mParent.addView(mError)
        // mError is added first, so the field is drawn above it.
        mParent.addView(this)
        isFocusableInTouchMode = true
    }

    fun close() {
        mError.text = null
        val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(windowToken, 0)

        // The typed text is copied before the field is cleared, so callers can read it from mText
        // after closing.
        mText = text.toString()
        text?.clear()
        val scaleX: Float
        val scaleY: Float
        val translationX: Float
        val translationY: Float
        // If the popup was opened from a view, its current screen position is read again;
        // otherwise the rect from show(RectF) is used.
        if (mView != null) {
            val location = V2Helper.getLocationOnScreen(mView!!)
            mView!!.getDrawingRect(rect)
            rect.offsetTo(location[0], location[1])

            // Scaling is about the top-left pivot set in onSizeChanged; a 200x50 target and a
            // 1000x100 field give 0.2 and 0.5.
            scaleX = rect.width() / this.width.toFloat()
            scaleY = rect.height() / this.height.toFloat()

            // With rect.left 300 and a padding of 16 px, the field moves to x 284.
            translationX = rect.left.toFloat() - paddingLeft
            translationY = rect.top.toFloat() - paddingTop
        } else {
            scaleX = rect.width() / this.width.toFloat()
            scaleY = rect.height() / this.height.toFloat()

            translationX = rect.left.toFloat() - paddingLeft
            translationY = rect.top.toFloat() - paddingTop
        }

        // The overlay fade takes the same time as the view animation.
        mBackgroundAnimator.duration = animate().duration
        mBackgroundAnimator.setFloatValues(1f, 0f)
        mBackgroundAnimator.start()

        animate()
                .scaleX(scaleX)
                .scaleY(scaleY)
                .translationX(translationX)
                .translationY(translationY)
                .withEndAction {
                    // Fades out only after the shrink ends; here the context is cast to Main
                    // without a check.
                    animate()
                            .alpha(0f)
                            .withEndAction {
                                (context as Main).addPopUpView(null)
                            }
                            .start()
                }
                .start()
    }

    /**
     * Runs once mParent is laid out inside the popup, and sets the starting transform from rect.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // A zero width or height would divide by zero in the scale, so that case is skipped.
        if (w != 0 && h != 0) {
            mError.y = h.toFloat()

            // A top-left pivot makes the scale line up with the translation to rect's corner.
            pivotX = 0f
            pivotY = 0f

            scaleX = (rect.width().toFloat() / w)
            scaleY = (rect.height() / h.toFloat())

            translationX = (rect.left.toFloat() - paddingLeft)
            translationY = (rect.top.toFloat() - paddingTop)

            // The field first fades in over the source bounds, then grows in the nested animation.
            animate()
                    .alpha(1f)
                    .withEndAction {
                        requestFocus()

                        mBackgroundAnimator.duration = animate().duration
                        mBackgroundAnimator.setFloatValues(0f, 1f)
                        mBackgroundAnimator.start()

                        animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .translationX(0f)
                                .translationY(0f)
                                .withEndAction {
                                    // The text is set only after the growth ends, so it never
                                    // shows while the field is scaled down.
                                    setText(mText)
                                    val imm = this.context
                                            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                                    imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                                }
                                .start()
                    }
                    .start()
        }
    }

    fun show(view: View, text: String) {
        mView = view
        alpha = 0f
        mText = text
        val location = V2Helper.getLocationOnScreen(view)
        // The drawing rect is local, so it is moved to the view's screen position.
        view.getDrawingRect(rect)
        rect.offsetTo(location[0], location[1])
        (context as? Main)?.addPopUpView(mParent)
    }

    fun show(rectF: RectF, text: String) {
        alpha = 0f
        mText = text
        // Float edges are cut to whole pixels; for example, 10.7 becomes 10.
        this.rect.set(rectF.left.toInt(), rectF.top.toInt(), rectF.right.toInt(), rectF.bottom.toInt())
        (context as? Main)?.addPopUpView(mParent)
    }
}
