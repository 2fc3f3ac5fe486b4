/*
 * Draws and drives a compact player control that works either as a volume slider or as a
 * playback-speed slider, chosen through setVolume. Collapsed, it shows only an icon; open, it
 * shows a wedge-shaped fill bar, and the animated openFraction and focusFraction (each 0..1) blend
 * the drawing between these looks. Key, touch and long-press handlers change progress, whose
 * setter clamps it to 0..1, picks the icon and, in speed mode, recomputes progressSpeed.
 * animateProgressTo pushes the new speed to ChildLock.setSpeed. Opening starts a three-second
 * timer that closes the control again while it is visible.
 */
package tv.zaltato.android.ui.player

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import util.ColorBlend
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import tv.zaltato.android.R
import player.ChildLock

/**
 * default - kai progresas 0..1 == 0..100 %
 * bendras stiliaus faktorius - openFraction - nuo 0 iki 1
 * bendras fokusavimo faktorius - focusFraction - nuo 0 iki 1
 */

@SuppressLint("ViewConstructor")
class SliderButton(context: Context, attrs: AttributeSet) : View(context, attrs, defaultFlag) {
  companion object {
    const val defaultFlag = 0
  }

  /**
   * Label size before it is multiplied by display density in onDraw.
   */
  private val textSize = 14

  private var volumeMode = true
  /**
   * Speeds the speed mode snaps between; stepFractionFor turns each into a slider fraction.
   */
  private val stepValues = arrayOf(0.01f, 0.2f, 0.4f, 0.6f, 0.8f, 1f, 1.2f, 1.4f, 2f)

  /**
   * Speed reached at progress 1; progress 0.5 maps to 1x.
   */
  private val maxScale = 2f

  private var icon: Drawable?

  var iconList = intArrayOf(R.drawable.ic_volume_0, R.drawable.ic_volume_50, R.drawable.ic_volume_up)
  private val volumeOffIconId = R.drawable.ic_volume_off
  private var iconId = iconList[0]
  /**
   * White with its alpha scaled to 70%, used to tint the icon when neither focused nor open.
   */
  private val dimColor = Color.argb(
      (Color.alpha(Color.WHITE) * .7f).toInt(),
      Color.red(Color.WHITE),
      Color.green(Color.WHITE),
      Color.blue(Color.WHITE)
  )
  private val accentColor: Int

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
  }
  private val clipBounds = RectF()
  private val path = Path()
  private var fillShader: Shader? = null

  /**
   * accentColor is a val with no initializer, so it must be assigned in this block from the
   * theme's accent attribute.
   */
  init {
    val value = TypedValue()
    context.theme.resolveAttribute(R.attr.colorAccent, value, true)
    accentColor = value.data

    isFocusable = true
  }

  private val openAnimator = ValueAnimator().apply {
    addUpdateListener { openFraction = it.animatedValue as Float; invalidate() }
  }

  /**
   * Carries the delayed auto-close; restartHideTimer removes every pending message on it before
   * posting a new one.
   */
  private val handler = Handler()
  private val hideDelay = 3000L

  private var open = false
  private var openFraction = 0f

  /**
   * Example in volume mode with three icons: progress 0.4 gives index 1 + (2 * 0.4).toInt() = 1,
   * and 0.5 gives index 2.
   */
  var progress = 0f
    set(value) {
      field = max(0f, min(1f, value))
      // While muted, the mute icon replaces the level icons whatever the stored progress is.
      if (volumeMode && ChildLock.isMuted) {
        setIconId(volumeOffIconId)
        invalidate()
        return
      }

      val index = if (volumeMode) {
        if (iconList.size > 1 && progress > 0f)
          1 + ((iconList.size - 1) * progress).toInt()
        else 0
      } else if (iconList.size == 3 && (value >= .5f)) {
        if (value > .5f) 2 else 1
      } else 0
      // Volume progress 1 yields index iconList.size, one past the end, so the last icon is used
      // instead.
      if (index in iconList.indices) setIconId(iconList[index])
      else if (iconList.size > 1 && index == iconList.size) setIconId(iconList.last())

      if (!volumeMode)
        progressSpeed = speedForProgress(field)
      invalidate()
    }

  internal var focusFraction = 0f

  private val focusAnimator = ValueAnimator().apply {
    addUpdateListener { focusFraction = it.animatedValue as Float; invalidate() }
  }

  /**
   * Each animation frame goes through the progress setter, so in speed mode progressSpeed and the
   * icon update while it runs.
   */
  private val progressAnimator = ValueAnimator().apply {
    addUpdateListener { progress = it.animatedValue as Float; invalidate() }
  }
  private val gestureDetector: GestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onLongPress(e: MotionEvent) {
      handleLongPress()
    }
  }).also { it.setIsLongpressEnabled(true) }

  init {
    // Must run after iconId is initialised above; the drawable is mutated so that tinting it in
    // onDraw does not change other users of the same resource.
    icon = ContextCompat.getDrawable(context, iconId)?.mutate()
  }

  private fun setIconId(id: Int) {
    // Skips reloading the drawable when the icon has not changed, which the progress setter relies
    // on since it calls this on every change.
    if (iconId == id) return
    iconId = id
    icon = ContextCompat.getDrawable(context, iconId)?.mutate()
    invalidate()
  }

  var progressSpeed = 0f
  private var pendingSnap = false

  fun setVolume(volume: Boolean) {
    volumeMode = volume
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The open state is only kept while visible; attaching while hidden leaves it closed.
    setVisible(visibility == VISIBLE)
  }

  var onProgressChange: ((Float) -> Unit)? = null

  private var visible = false

  /**
   * Becoming invisible closes the control at once, without animation.
   */
  private fun setVisible(value: Boolean) {
    if (visible == value) return
    visible = value
    if (!visible) setOpenAnimated(false, false)
  }

  /**
   * No-op when already in the requested state. setOpen runs first so the hide timer reflects the
   * new state before the animation starts.
   */
  fun setOpenAnimated(value: Boolean, animate: Boolean) {
    if (open == value) return
    openAnimator.cancel()
    val end = if (value) 1f else 0f
    setOpen(value)
    if (animate) {
      // Starts from the current fraction, so reversing mid-animation continues smoothly instead of
      // jumping.
      openAnimator.setFloatValues(openFraction, end)
      openAnimator.start()
    } else openFraction = end
  }

  /**
   * Called for changes to this view or an ancestor; the passed visibility is the changed view's.
   */
  override fun dispatchVisibilityChanged(changedView: View, visibility: Int) {
    super.dispatchVisibilityChanged(changedView, visibility)
    setVisible(visibility == VISIBLE)
  }

  private fun setOpen(value: Boolean) {
    if (open == value) return
    open = value
    restartHideTimer()
  }

  fun restartHideTimer() {
    handler.removeCallbacksAndMessages(null)
    // Auto-close is only scheduled while open and visible, and every call pushes the deadline back
    // to three seconds from now.
    if (open && visible) handler.postDelayed({ setOpenAnimated(false, true) }, hideDelay)
  }

  override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    // Focus animates toward 1 on gain and 0 on loss, starting from its current value.
    if (gainFocus) restartHideTimer()
    focusAnimator.cancel()
    focusAnimator.setFloatValues(focusFraction, if (gainFocus) 1f else 0f)
    focusAnimator.start()
  }

  /**
   * Stops the parent from intercepting the gesture and consumes every event so the long-press
   * detector sees the whole sequence. On release or cancel the focus highlight fades out, and in
   * speed mode a pending snap moves to the nearest step.
   */
  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    (parent as? ViewGroup)?.requestDisallowInterceptTouchEvent(true)

    restartHideTimer()
    gestureDetector.onTouchEvent(event)
    if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
      // po atakinimo - animuojam i pozicija pagal fraction
      if (!volumeMode && open && pendingSnap) {
        Log.e("TEST", "TO")
        animateProgressTo(stepFractionFor(null))
      }
      focusAnimator.cancel()
      focusAnimator.setFloatValues(focusFraction, 0f)
      focusAnimator.start()
    }
    return true
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // Repeats of center or enter are skipped here, so holding the button toward a long press does
    // not cut short a running progress animation.
    if ((keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) || event.repeatCount == 0) {
      if (progressAnimator.isRunning) progressAnimator.end()
      restartHideTimer()
    }

    when (keyCode) {
      KeyEvent.KEYCODE_DPAD_UP -> {
        if (open) {
          if (volumeMode) {
            // Volume moves in 5% steps; the setter clamps at 0 and 1 before the listener sees the
            // value.
            progress += .05f
            onProgressChange?.invoke(progress)
          } else animateProgressTo(stepFractionFor(FOCUS_UP))
          return true
        }
      }

      KeyEvent.KEYCODE_DPAD_DOWN -> {
        if (open) {
          if (volumeMode) {
            progress -= .05f
            onProgressChange?.invoke(progress)
          } else animateProgressTo(stepFractionFor(FOCUS_DOWN))
          return true
        }
      }

      KeyEvent.KEYCODE_DPAD_CENTER,
      KeyEvent.KEYCODE_ENTER -> {
        // Tracking the first down event lets the framework deliver onKeyLongPress, after which the
        // up event arrives canceled and onKeyUp does not toggle.
        if (event.repeatCount == 0) event.startTracking()
        return true
      }
    }

    return super.onKeyDown(keyCode, event)
  }

  /** Picks the speed step next to the current speed in [direction] and maps it to a slider fraction. */
  fun stepFractionFor(direction: Int?): Float {
    // Walks stepValues until it passes progressSpeed, leaving fr as the step at or below it and
    // nearest as the next one. Example: speed 1.25 gives fr 1.2 and nearest 1.4; up picks 1.4,
    // down keeps 1.2, and no direction keeps 1.2 because 0.05 < 0.15.
    var fr = 0f
    if (stepValues.size > 1) {
      fr = stepValues[0]
      var nearest = stepValues[0]
      for (index in 1 until stepValues.size) {
        val step = stepValues[index]
        nearest = step
        if (step == progressSpeed) {
          fr = step; break
        } else if (step > progressSpeed) break
        fr = step
      }
      if (fr != nearest) {
        when (direction) {
          FOCUS_UP -> fr = nearest
          FOCUS_DOWN -> {}
          else -> if ((progressSpeed - fr) >= (nearest - progressSpeed)) fr = nearest
        }
      }  else when (direction) {
        // Speed sits exactly on a step, so the neighbouring entry is taken; at either end
        // getOrNull leaves fr unchanged.
        FOCUS_UP -> stepValues.getOrNull(stepValues.indexOf(fr) + 1)?.let { fr = it }

        FOCUS_DOWN -> stepValues.getOrNull(stepValues.indexOf(fr) - 1)?.let { fr = it }
      }
    }

    // Inverse of speedForProgress: 0.4 gives 0.2, 1.4 gives (0.4 / 2) + 0.5 = 0.7, and 1 gives
    // 0.5.
    fr = if (fr < 1f) { // below 100%
      if (fr > 0f) fr / 2
      else 0f
    } else if (fr > 1f) { // above 100%
      if (fr > maxScale) maxScale else (fr - 1f) / ((maxScale - 1) * 2) + .5f
    } else .5f
    return fr
  }

  /**
   * Returns false only in speed mode when already at 1x, letting onKeyLongPress fall through to
   * the default handling.
   */
  fun handleLongPress(): Boolean {
    if (volumeMode) {
      if (!ChildLock.isMuted && ChildLock.volume == 0f) {
        ChildLock.setMuted(true)
        ChildLock.setMuted(false)
      } else {
        ChildLock.setMuted(!ChildLock.isMuted)
      }
      // Reassigning runs the setter again so the icon switches between the mute icon and the level
      // icon.
      progress = progress
    } else if (progress != .5f) {
      animateProgressTo(.5f)
    } else return false
    return true
  }

  /**
   * Maps slider position to speed, rounded to hundredths: 0.25 gives 0.5, 0.75 gives 1 + 0.25 * 2
   * * 1 = 1.5.
   */
  fun speedForProgress(fr: Float) =
      (when {
        fr < .5 -> fr * 2
        fr > .5 -> 1f + (fr - .5f) * 2 * (maxScale - 1)
        else -> 1f
      } * 100).roundToInt().let {
        it / 100f
      }

  /**
   * Duration is the distance times one second, so moving from 0.5 to 0.7 takes 200 ms; a distance
   * under 0.001 is applied at once.
   */
  fun animateProgressTo(fr: Float) {
    Log.e("T", "$progress -> $fr")
    if (progress != fr) {
      val millis = (abs(fr - progress) * 1000).toLong()
      if (millis > 0) {
        progressAnimator.setFloatValues(progress, fr)
        progressAnimator.duration = millis
        progressAnimator.start()
      } else progress = fr
    }
    // The target speed is sent right away, not the speed of each animation frame.
    if (!volumeMode) ChildLock.setSpeed(speedForProgress(fr))
  }

  override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
    return when (keyCode) {
      KeyEvent.KEYCODE_DPAD_CENTER,
      KeyEvent.KEYCODE_ENTER -> {
        if (!handleLongPress())
          super.onKeyLongPress(keyCode, event)
        else true
      }

      else -> super.onKeyLongPress(keyCode, event)
    }
  }

  /**
   * A short press on center or enter toggles the open state with animation; a press canceled after
   * a long press does not.
   */
  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
    when (keyCode) {
      KeyEvent.KEYCODE_DPAD_CENTER,
      KeyEvent.KEYCODE_ENTER -> {
        if (!event.isCanceled)
          setOpenAnimated(!open, true)
        return true
      }
    }
    return super.onKeyUp(keyCode, event)
  }

  /**
   * Everything inside the first branch only appears while opening or open, with alpha scaled by
   * openFraction.
   */
  override fun onDraw(canvas: Canvas) {
    val density = resources.displayMetrics.density
    val fillFraction = progress

    var fillTop = 0f
    if (openFraction > 0f) {
      paint.color = Color.WHITE
      paint.alpha = (255 * openFraction * (0.15f + 0.15f * focusFraction)).toInt()
      canvas.drawPath(path, paint)

      // fillTop is the y where the fill starts. Example: height 100, density 1, focus 0, progress
      // 0.5 gives 98 * 0.5 = 49, then 100 - 49 - 1 = 50.
      fillTop = (height.toFloat() - (2f + 2f * focusFraction) * density) * fillFraction
      fillTop = height - fillTop - (1f + 1 * focusFraction) * density
      clipBounds.set(paddingLeft.toFloat(), fillTop, (width - paddingRight).toFloat(), height.toFloat())
      canvas.save()
      canvas.clipRect(clipBounds)
      paint.alpha = (255 * openFraction).roundToInt()
      fillShader?.let {
        paint.shader = it
        canvas.drawPath(path, paint)
        paint.shader = null
      }
      canvas.restore()

      canvas.save()
      canvas.clipPath(path)
      paint.color = ColorBlend.withAlpha(openFraction, ColorBlend.blend(focusFraction, 0xB2FFFFFF.toInt(), accentColor))
      // A bar 2 dp tall (4 dp when focused) centred on fillTop and clipped to the wedge marks the
      // current level.
      clipBounds.top = fillTop - (1f + 1f * focusFraction) * density
      clipBounds.bottom = clipBounds.top + (2f + 2f * focusFraction) * density
      canvas.drawRect(clipBounds, paint)
      canvas.restore()

      if (volumeMode) {
        paint.color = Color.WHITE
        paint.alpha = (255 * openFraction * (.7f + .3f * focusFraction)).toInt()
        paint.textSize = textSize * density
        // Volume shown as a whole percentage at the bottom right.
        val text = (progress * 100f).roundToInt().toString()
        canvas.drawText(text, width.toFloat() - paint.measureText(text) - paddingRight, height.toFloat(), paint)
      }
    }

    val icon = icon ?: return
    val minSize = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
    // Half the icon side: 35% of the smaller content side when closed, 15% when fully open.
    val iconSize = (((1f - openFraction) * .7f + .3f) * minSize).roundToInt() / 2
    var iconX = width / 2
    var iconY = height / 2

    if (openFraction > 0f) {
      // While opening, the icon slides from the centre toward the left padding and up to just
      // below the fill edge.
      iconY -= ((iconY.toFloat() - (fillTop + density)) * openFraction).roundToInt()
      iconX -= ((iconX.toFloat() - paddingLeft) * openFraction).roundToInt()
    }

    icon.setBounds(iconX - iconSize, iconY - iconSize, iconX + iconSize, iconY + iconSize)
    val enableLeftShade = focusFraction > 0f || openFraction > 0f
    // When focused or open, draws a circle behind the icon and darkens the icon tint from dimColor
    // toward black by the larger of the two fractions.
    val shadeColor = if (enableLeftShade) {
      val shadeFactor = max(openFraction, focusFraction)
      paint.color = ColorBlend.blend(focusFraction, Color.WHITE, ColorBlend.blend(openFraction, Color.WHITE, accentColor))
      paint.alpha = (255 * shadeFactor).toInt()
      val openRadius = max(icon.bounds.width(), icon.bounds.height()) / 2f
      val closedRadius = min(width, height) / 2f - density * 16
      val minRadius = min(openRadius, closedRadius)
      val dimRadius = minRadius + density * 16
      val dimFraction = (.3f + .7f * (1f - openFraction))
      canvas.drawCircle(iconX.toFloat(), iconY.toFloat(), (dimFraction * dimRadius - minRadius) * shadeFactor + minRadius, paint)
      ColorBlend.blend(shadeFactor, dimColor, Color.BLACK)
    } else dimColor

    // The speed label shows while open, or while closed if the speed differs from 1x.
    if (!volumeMode && (openFraction > 0f || progressSpeed != 1f)) {
      paint.textSize = textSize * density
      // Locales with a decimal comma would print "x1,5", so the comma is replaced to keep a dot.
      val text = String.format("x%.1f", progressSpeed)
          .replace(",", ".")
      val textWidth = paint.measureText(text)
      val textX = width.toFloat() - paddingRight - textWidth
      val textY = (height + minSize) / 2f
      canvas.save()
      if (openFraction < 1f) {
        // Closed, the label is drawn at 75% size, anchored at its right edge, and grows to full
        // size as the control opens.
        val scale = openFraction * .25f + .75f
        canvas.scale(scale, scale, (width - paddingRight).toFloat(), textY)
      }
      if (openFraction > 0f) {
        paint.color = ColorBlend.blend(openFraction, if (progressSpeed != 1f) shadeColor else 0, ColorBlend.withAlpha(.7f, Color.WHITE))
        // Slides the label from beside the icon down to the bottom edge as openFraction goes to 1.
        canvas.drawText(text, textX, textY + (height - textY) * openFraction, paint)
      } else {
        paint.color = shadeColor
        canvas.drawText(text, textX, textY, paint)
      }
      canvas.restore()
    }

    if (shadeColor != null) icon.setTint(shadeColor)
    else icon.setTintList(null)

    icon.draw(canvas)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)

    // The gradient runs over the full height from top to bottom and is rebuilt here because it
    // depends on the view's height.
    fillShader = LinearGradient(
        0f, 0f, 0f, height.toFloat(),
        0xEDFFFFFF.toInt(), 0x25FFFFFF,
        Shader.TileMode.CLAMP
    )

    val density = resources.displayMetrics.density
    // The wedge spans the full content width at the top and narrows to 2 dp at the bottom left, so
    // the fill grows wider as progress rises.
    path.reset()
    path.moveTo(paddingLeft.toFloat(), 0f)
    path.lineTo((width - paddingRight).toFloat(), 0f)
    path.lineTo(paddingLeft + 2f * density, height.toFloat())
    path.lineTo(paddingLeft.toFloat(), height.toFloat())
    path.close()
  }
}
