/*
 * A focusable tile that draws logoBitmap and a channel logo, plus a pin icon that a long click
 * toggles. Setting a positive channelId launches loadLogo on the main dispatcher and takes the
 * logo drawable from imageManager. That load is cancelled on detach and restarted on attach. Focus
 * can come from the focus system or from touch down and up. It drives focusAnimator, whose
 * fraction sets the saturation of logoBitmap, the border colour, the logo alpha and the unpinned
 * icon's alpha. onDraw reads all of this state each frame, and the setters call invalidate to
 * request it.
 */
package tv.zaltato.ui.main

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import base.BaseView
import images.ImageManager
import images.LogoDrawable
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import listener.OnEnterCodeListener
import drawables.PinIcon
import network.NetworkManager
import settings.Settings
import tv.zaltato.android.R

class LastChannelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : BaseView(context, attrs, 2), View.OnClickListener, View.OnLongClickListener {

    var open = true

    private var show = false
        set(value) {
            if (field != value) {
                showAnimator.cancel()

                field = value
                val target = if (value) 1f else 0f
                if (target != showFraction) {
                    showAnimator.setFloatValues(showFraction, target)
                    showAnimator.duration = if (value) 150L else 100L
                }
            }
        }

    /**
     * Alpha fraction for logoBitmap in onDraw, from 0 to 1. At 0 the bitmap is skipped entirely.
     */
    private var showFraction = 1f
            set(value) {
                if (field != value) {
                    field = value
                    invalidate()
                }
            }

    private val showAnimator = ValueAnimator().apply {
            addUpdateListener {
                showFraction = it.animatedValue as Float
            }
        }

    /**
     * The old drawable's callback is cleared before this view becomes the new one's callback, so
     * only the current drawable reaches the view, and verifyDrawable accepts it. Before the first
     * layout the bounds are 0x0; onSizeChanged sets them again.
     */
    private var logoDrawable: LogoDrawable? = null
        set(value) {
            field?.callback = null
            field = value
            value?.callback = this
            value?.setBounds(0, 0, width, height)
        }

    lateinit var settings: Settings
    /**
     * Must be assigned before channelId is set to a positive value, because the channelId setter
     * calls it.
     */
    lateinit var imageManager: ImageManager
    lateinit var networkManager: NetworkManager

    var logoBitmap: Bitmap? = null
    private val paint = Paint()
    var onPinned: OnEnterCodeListener? = null

    private val rectF = RectF()
    private val bitmapRect = Rect()
    private var pinIcon: PinIcon
    /**
     * The setter notifies onPinned and rebuilds pinIcon with the filled or the outline drawable to
     * match the new value.
     */
    var pinned = false
        internal set(value) {
            if (field != value) {
                field = value
                onPinned?.onPinnedChanged(value)
                pinIcon = PinIcon(context, if (pinned) R.drawable.ic_push_pin else R.drawable.ic_push_pin_outline, Gravity.TOP or Gravity.RIGHT, 8).apply {
                    pinVisible = true
                }
                invalidate()
            }
        }

    /**
     * Used as the saturation of grayscaleFilter, so 0 is fully grey, 1 is full colour and 0.5
     * keeps half the saturation.
     */
    private var focusFraction = 0f
            set(value) {
                if (field != value) {
                    field = value
                    val cm = ColorMatrix()
                    cm.setSaturation(value)
                    grayscaleFilter = ColorMatrixColorFilter(cm)
                    invalidate()
                }
            }
    private val focusAnimator = ValueAnimator().apply {
            addUpdateListener {
                focusFraction = it.animatedValue as Float
            }
        }

    /**
     * Each change animates from the current fraction rather than from an end, so a reversal midway
     * does not jump. The animation takes 150 ms towards 1 and 100 ms towards 0.
     */
    private var focus = false
        set(value) {
            if (field != value) {
                focusAnimator.cancel()

                field = value
                val target = if (value) 1f else 0f
                if (target != focusFraction) {
                    focusAnimator.setFloatValues(focusFraction, target)
                    focusAnimator.duration = if (value) 150L else 100L
                    focusAnimator.start()
                }
            }
        }

    private var loadJob: Job? = null
    private val viewRect = Rect()
    /**
     * Set in init with saturation 0, which matches focusFraction's initial value of 0.
     */
    private var grayscaleFilter: ColorMatrixColorFilter

    /**
     * Any earlier load is cancelled first, so at most one load from this view runs. loadJob stays
     * non-null after the job ends, so onAttachedToWindow restarts only loads that a detach
     * cleared.
     */
    private fun loadChannel(channelId: Int) {
        loadJob?.cancel()
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            loadLogo(channelId, this@LastChannelView)
        }
    }

    /**
     * -1 means no channel. Only positive ids load, and onDraw draws nothing for ids of 0 or below.
     */
    var channelId = -1
        set(value) {
            if (field != value) {
                field = value
                if (value > 0) {
                    loadChannel(value)
                    logoDrawable = imageManager.getLogo(value)
                }
            }
        }

    var currentIsPinned: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    init {
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true
        // pinned is still false here, so the outline icon is used.
        pinIcon = PinIcon(context, if (pinned) R.drawable.ic_push_pin else R.drawable.ic_push_pin_outline, Gravity.TOP or Gravity.RIGHT, 8).apply {
            pinVisible = true
        }

        val cm = ColorMatrix()
        cm.setSaturation(0f)
        grayscaleFilter = ColorMatrixColorFilter(cm)

        isFocusable = true
        isClickable = true

    }

    /**
     * Touch mirrors focus: down highlights, while up or cancel clears. The event is still passed
     * on to the default dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> focus = true
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> focus = false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loadJob == null) {
            if (channelId > 0) {
                loadChannel(channelId)
            }
        }
    }

    override fun onDetachedFromWindow() {
        loadJob?.cancel()
        loadJob = null

        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        if (channelId <= 0)
            return

        val scale = resources.displayMetrics.density
        rectF.set(0f, 0f, width.toFloat(), height.toFloat())
        // The tile is inset by 8 dp on every side. For example, a 200 px view at density 2 draws
        // from 16 to 184.
        val margin = 8 * scale
        rectF.inset(margin, margin)

        paint.color = 0xff000000.toInt()
        canvas.drawRect(rectF, paint)

        // Zero-sized bitmaps are skipped. The colour filter is cleared afterwards so that later
        // draws are not greyed.
        if (showFraction > 0f) {
            logoBitmap?.takeIf { it.width > 0 && it.height > 0 }?.let { bitmap ->
                paint.colorFilter = grayscaleFilter
                bitmapRect.set(0, 0, bitmap.width, bitmap.height)
                paint.alpha = (showFraction * 255).roundToInt()
                if (!bitmap.isRecycled)
                    canvas.drawBitmap(bitmap, bitmapRect, rectF, paint)
                paint.colorFilter = null
            }
        }

        pinIcon.let {
            // A 40 dp square in the top-right corner of the inset rect.
            val size = (40 * scale).roundToInt()
            val pinRect = Rect().let {
                rectF.roundOut(it)
                it.bottom = it.top + size
                it.left = it.right - size
                it
            }
            it.bounds = pinRect

            // A pinned tile shows the icon fully only while currentIsPinned is true and hides it
            // otherwise. An unpinned tile fades the icon in with focus.
            it.alpha = if (pinned) if (currentIsPinned) 255 else 0 else (255 * focusFraction).roundToInt()
            it.draw(canvas)
        }

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3 * scale
        // The border goes from half-transparent black at no focus to white at full focus.
        paint.color = ColorUtils.blendARGB(0x80_00_00_00.toInt(), 0xff_ff_ff_ff.toInt(), focusFraction)
        canvas.drawRect(rectF, paint)
        paint.style = Paint.Style.FILL_AND_STROKE

        // rectF is reused. It is first given the logo's aspect ratio by an equal vertical inset; a
        // 168 px square and a 2:1 logo give a height of 84. It is then cut to its top-left 30
        // percent in each dimension and shifted right by margin. The alpha goes from 128 when
        // unfocused to 255 when focused.
        logoDrawable?.bitmapDrawable?.bitmap?.let { bitmap ->
            if (bitmap.width > 0 && bitmap.height > 0) {
                val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                val newHeight = (rectF.width() / aspectRatio)
                if (rectF.height() != newHeight)
                    rectF.inset(0f, (rectF.height() - newHeight) / 2)

                val x = rectF.width() * 0.3f
                val y = rectF.height() * 0.3f
                rectF.right = rectF.left + x
                rectF.bottom = rectF.top + y
                rectF.offset(margin, 0f)
                bitmapRect.set(0, 0, bitmap.width, bitmap.height)
                paint.alpha = (255 * (0.5f + focusFraction * 0.5f)).roundToInt()
                canvas.drawBitmap(bitmap, bitmapRect, rectF, paint)
            }
        }
        super.onDraw(canvas)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        focus = gainFocus
    }

    override fun onClick(v: View?) {
    }

    /**
     * Returning true consumes the long click after toggling pinned.
     */
    override fun onLongClick(v: View?): Boolean {
        pinned = !pinned
        return true
    }

    /**
     * Keeps the logo drawable sized to the whole view.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewRect.set(0, 0, w, h)
        logoDrawable?.setBounds(0, 0, w, h)
    }

    /**
     * Without this, invalidations requested by logoDrawable would not redraw the view.
     */
    override fun verifyDrawable(who: Drawable): Boolean {
        return who == logoDrawable || super.verifyDrawable(who)
    }


}
