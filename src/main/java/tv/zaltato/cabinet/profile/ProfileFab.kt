/*
 * Floating action button that tints its icon and background from theme colors and animates both
 * when its focus or press state changes. drawableStateChanged picks the target colors.
 * setIconColor and setBackColor then each start a 150 ms animator with a ColorUpdateListener,
 * going from the applied tint to the new one. Each setter remembers its last target, so a state
 * change that yields the same colors starts no animation, and it cancels any of its animators
 * still running. A click calls onClickCancel, which does nothing unless a subclass overrides it.
 */
package tv.zaltato.cabinet.profile

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import profile.ColorUpdateListener
import tv.zaltato.android.R
import util.colorFromAttr

open class ProfileFab(context: Context, attrs: AttributeSet?) : FloatingActionButton(context, attrs) {
    constructor(context: Context) : this(context, null)

    private var iconAnimator: ValueAnimator? = null
    private var backAnimator: ValueAnimator? = null

    private val backColor: Int = context.colorFromAttr(R.attr.themeBg600)
    private val backColorFocused: Int =
        context.colorFromAttr(R.attr.colorFabProfileFocus)

    private val iconColor = context.colorFromAttr(R.attr.colorText)
    /**
     * Each channel is inverted and alpha is forced opaque: rgb(200, 180, 40) becomes rgb(55, 75,
     * 215).
     */
    private val iconColorInverted = Color.rgb(
        255 - Color.red(iconColor),
        255 - Color.green(iconColor),
        255 - Color.blue(iconColor)
    )

    /**
     * These are the last requested targets. The setters compare against them rather than against
     * the applied tint.
     */
    private var backColorCurrent = backColor
    private var iconColorCurrent = iconColor

    init {
        imageTintList = ColorStateList.valueOf(iconColor)
        backgroundTintList = ColorStateList.valueOf(backColorCurrent)
        rippleColor = Color.TRANSPARENT
        setOnClickListener { onClickCancel(this) }
    }

    /** A click on the button (the K3 profile form's exit button restores the profile). */
    open fun onClickCancel(layout: ProfileFab) {}

    private fun setBackColor(value: Int) {
        if (backColorCurrent != value) {
            backColorCurrent = value
            // Cancelling first keeps two animators from driving the same tint at once.
            backAnimator?.cancel()
            // The animation starts from the tint applied right now, or from transparent if none is
            // set.
            val oldValue = backgroundTintList?.defaultColor ?: Color.TRANSPARENT
            ValueAnimator.ofFloat(0.0f, 1.0f).also {
                it.addUpdateListener(ColorUpdateListener(oldValue, value, this@ProfileFab, 1))
                it.duration = 150
                it.start()
            }.also { backAnimator = it }
        }
    }

    private fun setIconColor(value: Int) {
        if (iconColorCurrent != value) {
            iconColorCurrent = value
            iconAnimator?.cancel()
            val oldValue = imageTintList?.defaultColor ?: iconColorCurrent
            ValueAnimator.ofFloat(0.0f, 1.0f).also {
                it.addUpdateListener(ColorUpdateListener(oldValue, value, this@ProfileFab, 0))
                it.duration = 150
                it.start()
            }.also { iconAnimator = it }
        }
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Focused and pressed are treated alike, and any other state restores the normal colors.
        var isSelect = false
        var isPress = false
        drawableState.forEach {
            when (it) {
                android.R.attr.state_focused -> isSelect = true
                android.R.attr.state_pressed -> isPress = true
            }
        }

        setIconColor(if (isSelect || isPress) iconColorInverted else iconColor)

        setBackColor(if (isSelect || isPress) backColorFocused else backColor)
    }

    companion object {
        const val DEFAULT_STATE = 0
    }
}
