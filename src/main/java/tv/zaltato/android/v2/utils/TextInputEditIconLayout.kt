/*
 * Frames a text field and paints an icon behind it on the left, tinted with a focus or normal
 * color taken from the theme. The icon and its size come from layout attributes. On attach, the
 * first TextView below this layout is hooked, so each of its layouts moves the icon's baseline to
 * the text view's vertical center. Child focus reaches this layout's drawable state, which sets
 * the tint either through an animator on tintColor or directly in onCreateDrawableState.
 */
package tv.zaltato.android.v2.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.TypeCastException
import kotlin.jvm.JvmOverloads
import tv.zaltato.android.R

class TextInputEditIconLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr), View.OnLayoutChangeListener {

    private val mDrawable = TextInputEditIcon()
    private var mTextView: TextView? = null

    init {
        background = mDrawable
        // Makes the inner field's focus show up in this layout's drawable state, which drives the
        // tint.
        setAddStatesFromChildren(true)
        context.obtainStyledAttributes(attrs, R.styleable.TextInputEditIconLayout).apply {
            // Styleable index 0 is the icon resource and index 1 its size; a size of -1 makes the
            // icon fill the height.
            val resourceId = getResourceId(0, -1)
            if (resourceId > 0) {
                V2Helper.getDrawable(context, resourceId)?.also {
                    // Mutated so the color filter set while drawing changes only this copy of the
                    // resource.
                    mDrawable.drawable = it.mutate()
                }
            }
            mDrawable.iconSize = getDimensionPixelSize(1, -1)
            recycle()
        }
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        if (v == null) {
            return
        }
        var center = (bottom - top) / 2

        var view: View = v
        // Adds the y offset of each view from v up to, but not including, the direct child of this
        // layout. For example, a 40 px tall v at y 8 inside that child gives a center of 28.
        while (view.parent != this) {
            center += view.y.toInt()
            view = (view.parent ?: throw TypeCastException("null cannot be cast to non-null type android.view.View")) as View
        }
        mDrawable.baseline = center
    }

    private var mColorFocus: Int = 0
    private var mColor: Int = 0

    var tintColor: Int = 0
        set(value) {
            field = value
            mDrawable.color = field
            mDrawable.invalidateSelf()
        }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val states: IntArray = super.onCreateDrawableState(extraSpace)
        // When an animator drives the tint, the change is left to it; otherwise the color switches
        // at once.
        if (Build.VERSION.SDK_INT < 21 || stateListAnimator == null) {
            tintColor = if (states.contains(android.R.attr.state_focused)) {
                mColorFocus
            } else {
                mColor
            }
        }
        return states
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        var i = 0
        val count = childCount
        while (i < count) {
            val textView = getTextView(getChildAt(i))
            if (textView is TextView) {
                mTextView = textView

                textView.addOnLayoutChangeListener(this)

                TypedValue().run {
                    textView.context.theme.resolveAttribute(R.attr.colorControlHighlight, this, true)
                    mColorFocus = data
                    textView.context.theme.resolveAttribute(R.attr.colorControlNormal, this, true)
                    mColor = data
                }
                if (!isInEditMode && Build.VERSION.SDK_INT >= 21) {
                    val stateListAnimator = StateListAnimator()
                    var animator: Animator?
                    animator = ObjectAnimator.ofArgb(this, "tintColor", mColorFocus).setDuration(200)
                    stateListAnimator.addState(intArrayOf(android.R.attr.state_focused), animator)
                    animator = ObjectAnimator.ofArgb(this, "tintColor", mColor).setDuration(200)
                    // The empty state set matches every state, so it must come after the focused
                    // entry because the first match wins.
                    stateListAnimator.addState(IntArray(0), animator)
                    this.stateListAnimator = stateListAnimator
                }
                break
            }
            i++
        }
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removing the listener stops a later attach from adding a second one to the same view.
        mTextView?.removeOnLayoutChangeListener(this)
        mTextView = null
    }

    /**
     * Depth-first search that returns the first TextView under the child, or null if there is
     * none.
     */
    private fun getTextView(child: View): View? {
        if (child is TextView) {
            return child
        } else if (child is ViewGroup) {
            var i = 0
            val count = child.childCount
            while (i < count) {
                val textView = getTextView(child.getChildAt(i))
                if (textView is TextView) {
                    return textView
                }
                i++
            }
        }
        return null
    }
}
