/*
 * A MaterialButton whose icon tint and background tint follow its activated and focused states,
 * fading to each new color over 150 ms. Theme colors are resolved once at construction.
 * drawableStateChanged picks the target colors, and the two private setters animate toward them.
 * Activation stands in for the disabled look: setEnabled(false) marks the button activated, and
 * performClick refuses clicks while it is activated. The text color is set once in init and does
 * not follow these states.
 */
package tv.zaltato.android.ui.right

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.google.android.material.button.MaterialButton
import tv.zaltato.android.R

/** чтобы иконки менялись при состояниях */
class FormButton @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet?,
) : MaterialButton(context, attrs) {

  companion object {
    const val DEFAULT_VALUE = 0
  }

  /**
   * backColor and iconColor hold the last requested target colors, not the blend currently drawn;
   * the setters compare against them to ignore repeated requests.
   */
  private var backColor: Int
  private var backAnimator: ValueAnimator? = null
  private var iconColor: Int
  private var iconAnimator: ValueAnimator? = null

  private val accentColor = TypedValue().apply {
    context.theme.resolveAttribute(R.attr.themeAccentBackground, this, true)
  }.data
  private val textColor = TypedValue().apply {
    context.theme.resolveAttribute(R.attr.colorText, this, true)
  }.data

  init {
    // background
    backColor = accentColor
    iconColor = textColor
    //icon
    iconTint = ColorStateList.valueOf(iconColor)
    //text
    setTextColor(iconColor)
    //back
    backgroundTintList = ColorStateList.valueOf(backColor)


    val typedValue = TypedValue()
    context.theme.resolveAttribute(R.attr.colorRippleFocus, typedValue, true)
    // The ripple uses the theme focus color at alpha 128 of 255, roughly half opacity.
    rippleColor = ColorStateList.valueOf(typedValue.data).withAlpha(128)
  }


  /** подсевтка формы (для default) */
  private fun setBackColor(newColor: Int) {
    if (backColor == newColor) return
    backColor = newColor

    // Cancelling the running fade and starting from the tint now shown means an interrupted fade
    // continues from its midpoint instead of jumping. When no tint list exists, it starts from 0,
    // which is fully transparent.
    backAnimator?.cancel()
    val currentColor = backgroundTintList?.defaultColor ?: DEFAULT_VALUE

    backAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
      addUpdateListener {
        backgroundTintList = ColorStateList.valueOf(
          ColorUtils.blendARGB(
            currentColor,
            newColor,
            it.animatedValue as Float
          )
        )
      }
      duration = 150
      start()
    }
  }

  /** цвет иконки */
  private fun setIconColor(newColor: Int) {
    if (iconColor == newColor) return
    iconColor = newColor

    iconAnimator?.cancel()
    val currentColor = iconTint.defaultColor

    iconAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
      addUpdateListener {
        iconTint = ColorStateList.valueOf(
          ColorUtils.blendARGB(
            currentColor,
            newColor,
            it.animatedValue as Float
          )
        )
      }
      duration = 150
      start()
    }
  }


  override fun drawableStateChanged() {
    super.drawableStateChanged()
    // isSelected is set from state_activated, not from the selected state.
    var isSelected = false
    var isFocused = false

    for (state in drawableState) {
      when (state) {
        android.R.attr.state_activated -> isSelected = true
        android.R.attr.state_focused -> isFocused = true
      }
    }

    //для иконок
    val iconColor = if (!isSelected) textColor
    else if (isFocused) Color.argb((Color.alpha(textColor) * 0.5f).toInt(), Color.red(textColor), Color.green(textColor), Color.blue(textColor))
    else Color.argb((Color.alpha(textColor) * 0.3f).toInt(), Color.red(textColor), Color.green(textColor), Color.blue(textColor))

    // Not activated: full textColor. Activated and focused: half alpha, so 255 becomes 127.
    // Activated and unfocused: 30%, so 255 becomes 76.
    setIconColor(iconColor)

    // для кнопки
    val backColor = if (!isSelected) {
      // Not activated: accent background. Activated and focused: textColor at 15% alpha, so 255
      // becomes 38. Activated and unfocused: alpha 0, fully transparent.
      accentColor
    } else if (isFocused) {
      Color.argb((Color.alpha(textColor) * 0.15f).toInt(), Color.red(textColor), Color.green(textColor), Color.blue(textColor))
    } else {
      Color.argb((Color.alpha(textColor) * 0f).toInt(), Color.red(textColor), Color.green(textColor), Color.blue(textColor))
    }

    setBackColor(backColor)
  }



  override fun performClick(): Boolean {
    // A click on an activated button returns false, and no click listener runs.
    return if (isActivated) false else super.performClick()
  }

  override fun setEnabled(enabled: Boolean) {
    // super is not called, so the view keeps its real enabled flag. Only activation changes, and
    // through drawableStateChanged that changes the colors.
    isActivated = !enabled
  }

  override fun setText(text: CharSequence?, type: TextView.BufferType?) {
    // Every single space is doubled, so "Add to list" is shown as "Add  to  list".
    super.setText(text?.toString()?.replace(" ", "  "), type)
  }
}
