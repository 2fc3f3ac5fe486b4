/*
 * Draws a small preview card for a channel: a black frame holding a periodically refreshed
 * screenshot with the channel logo in its top-left corner, and clicking it makes that channel
 * active. setChannel enables the view and starts updateBitmap, which polls for screenshots on a
 * coroutine while open is true, and setChannelId starts the Glide logo load. Two ValueAnimators
 * feed showFraction (screenshot fade-in) and focusFraction (zoom, saturation, border and logo
 * opacity), and both setters invalidate so onDraw repaints. The card's size follows the parent:
 * each parent height change resizes the layout params and reloads the logo at the new size.
 */
package tv.zaltato.android.ui.player

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import util.ColorBlend
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Option
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import appcore.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tasks.fetchScreenshot
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.internal.Channel
import tv.zaltato.android.internal.Playlist
import kotlin.math.roundToInt

class LastChannelView(context: Context?, attrs: AttributeSet?) : View(context, attrs), View.OnLayoutChangeListener, View.OnClickListener {

    /**
     * The refresh loop in updateBitmap checks this before each fetch, so clearing it stops polling
     * after the current delay ends.
     */
    var open = false

    private val paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }
    private val bounds = RectF()
    private val sourceRect = Rect()
    private val viewRect = Rect()

    private var screenshot: Bitmap? = null
    private var logo: Bitmap? = null
    /**
     * Kept so the previous logo request can be cleared before a new one starts.
     */
    private var logoTarget: CustomTarget<BitmapDrawable>? = null

    /**
     * -1 means no channel; logo loading, screenshot refresh on attach and click handling all
     * require a positive id.
     */
    private var channelId = -1

    /**
     * Set to null on detach, which onAttachedToWindow relies on to restart polling.
     */
    private var job: Job? = null

    @SuppressLint("CheckResult")
    fun loadLogo(channelId: Int) {
        val channel = Playlist.internalGetChannel(channelId) ?: return

        // Drops the previous channel's logo at once so it is not drawn while the new one loads.
        logo = null
        invalidate()

        // These are the sizes onLayoutChange computes; they are attached to the request as memory
        // options "w" and "h".
        val width = layoutParams.width
        val height = layoutParams.height

        val request = Glide
            .with(AppSingleton.getAppContext())
            .`as`(BitmapDrawable::class.java)
            .apply {
                set(Option.memory<Int>("w"), width)
                set(Option.memory<Int>("h"), height)
            }
            .load(channel.logoUrl)

        // Clearing the old target cancels its request, so a slower earlier load cannot replace the
        // newer logo.
        logoTarget?.let { Glide.with(AppSingleton.getAppContext()).clear(it) }
        logoTarget = request.into(object : CustomTarget<BitmapDrawable>() {
            override fun onResourceReady(resource: BitmapDrawable, transition: Transition<in BitmapDrawable>?) {
                try {
                    // Copied to a bitmap at the drawable's intrinsic size; onDraw does its own
                    // scaling.
                    logo = resource.toBitmap(resource.intrinsicWidth, resource.intrinsicHeight)
                    invalidate()
                } catch (ignored: Exception) {}
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // A press gives the same highlight as keyboard focus, and releasing or cancelling removes
        // it.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> setFocus(true)
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> setFocus(false)
        }
        return super.dispatchTouchEvent(event)
    }

    private val showAnimator = ValueAnimator().apply {
        addUpdateListener {
            showFraction = it.animatedValue as Float
        }
    }

    /**
     * Cancelling first lets a reversal start from the current showFraction, so fading in 150 ms or
     * out 100 ms never jumps.
     */
    private var show: Boolean = false
        set(value) {
            if (field != value) {
                showAnimator.cancel()
                field = value
                val target = if (value) 1f else 0f
                if (target != showFraction) {
                    showAnimator.setFloatValues(showFraction, target)
                    showAnimator.duration = if (value) 150L else 100L
                    showAnimator.start()
                }
            }
        }

    private var showFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private var focus = false

    /**
     * Starts fully grey, matching focusFraction 0; the focusFraction setter replaces it.
     */
    private var focusFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })

    private val focusAnimator = ValueAnimator().apply {
        addUpdateListener {
            focusFraction = it.animatedValue as Float
        }
    }

    private fun setFocus(focus: Boolean) {
        if (this.focus != focus) {
            focusAnimator.cancel()
            this.focus = focus
            val target = if (focus) 1f else 0f
            if (target != focusFraction) {
                focusAnimator.setFloatValues(focusFraction, target)
                focusAnimator.duration = if (focus) 150L else 100L
                focusAnimator.start()
            }
        }
    }

    /**
     * show only ever sets open to true; a null channel hides and disables the card instead of
     * closing it.
     */
    fun setChannel(channel: Channel?, show: Boolean) {
        if (show) {
            open = true
        }

        if (channel != null) {
            // Restarts when the channel changes or no refresh coroutine is running, hiding the old
            // screenshot until the first new one arrives.
            if (channelId != channel.id || (job?.isActive != true)) {
                isFocusable = true
                isClickable = true
                setOnClickListener(this)
                this.show = false
                setChannelId(channel.id)
                updateBitmap()
            } else if (show) {
                updateBitmap()
            }
        } else {
            this.show = false
            isFocusable = false
            isClickable = false
            setOnClickListener(null)
            // The job is cancelled but kept, so onAttachedToWindow does not see null and restart
            // it.
            job?.cancel()
            setChannelId(-1)
        }
    }

    private fun setChannelId(channelId: Int) {
        if (this.channelId != channelId) {
            this.channelId = channelId
            // Only positive ids trigger a logo load; -1 just records that no channel is set.
            if (channelId > 0) {
                loadLogo(channelId)
            }
        }
    }

    private var focusFraction: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                // Saturation tracks focus: 0 draws the screenshot in grey, 1 in its original
                // colours.
                focusFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(value) })
                invalidate()
            }
        }

    private fun updateBitmap() {
        // Only one polling loop may run; the previous one is cancelled before the new launch.
        job?.cancel(null)

        // Keeps refreshing the channel screenshot while the view is open
        job = CoroutineScope(Dispatchers.Main).launch {
            // The network fetch runs on the IO dispatcher while screenshot and show are only
            // touched on the main thread.
            while (open) {
                val screenshotUrl = "https://cache.tvprovider.example/screen/${channelId}.jpg?t=${System.currentTimeMillis()}"
                val bitmap = withContext(Dispatchers.IO) {
                    fetchScreenshot(screenshotUrl)
                }
                // A failed fetch (null) keeps the last screenshot and retries after the same
                // delay.
                if (bitmap != null) {
                    screenshot = bitmap
                    // The first successful screenshot fades in; later ones just repaint.
                    if (!show) {
                        show = true
                    } else {
                        invalidate()
                    }
                }
                delay(AppConfig.values.screenshotConfig.refreshDelay)
            }
        }
    }

    override fun onAttachedToWindow() {
        (parent as View).addOnLayoutChangeListener(this)
        super.onAttachedToWindow()
        // Detach sets job to null, so re-attaching with a channel set resumes polling.
        if (job == null && channelId > 0) {
            updateBitmap()
        }
    }

    override fun onClick(v: View?) {
        if (channelId > 0) {
            // Uses channelId instead of a Channel reference, so a cleared card (-1) does nothing.
            Playlist.setActiveChannel(channelId)
        }
    }

    override fun onDetachedFromWindow() {
        (parent as View).removeOnLayoutChangeListener(this)
        // Polling stops while detached; job is nulled so the next attach restarts it.
        job?.cancel()
        job = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // isFocusable is true only while setChannel holds a channel, so a cleared card draws
        // nothing.
        if (!isFocusable)
            return

        val scale = resources.displayMetrics.density

        bounds.set(
            0f,
            0f,
            width.toFloat(),
            height.toFloat()
        )

        // Insets are in dp: at density 2 the frame sits 26 px in from each side and 12 px from top
        // and bottom.
        bounds.inset(13 * scale, 6 * scale)

        paint.color = Color.BLACK
        canvas.drawRect(bounds, paint)

        if (showFraction > 0f)
            screenshot?.run {
                if (width > 0 && height > 0) {
                    // Zoomed in while unfocused, full frame when focused
                    val zoomX = (1 - focusFraction) * 0.48f + 1
                    // At focusFraction 0 the image is scaled 1.48 by 1.27 about the view centre
                    // and clipped to the frame; at 1 both factors are 1 and the whole frame shows.
                    val zoomY = (1 - focusFraction) * 0.27f + 1
                    canvas.save()
                    canvas.clipRect(bounds)
                    canvas.scale(zoomX, zoomY, this@LastChannelView.width / 2f, this@LastChannelView.height / 2f)
                    paint.colorFilter = focusFilter
                    sourceRect.set(0, 0, width, height)
                    // Fades the screenshot in along showFraction; the colour filter is reset
                    // afterwards so the border and logo are not desaturated.
                    paint.alpha = (255 * showFraction).roundToInt()
                    canvas.drawBitmap(this, sourceRect, bounds, paint)
                    paint.colorFilter = null
                    canvas.restore()
                }
            }

        paint.apply {
            style = Paint.Style.STROKE
            strokeWidth = 3 * scale
            // The border goes from half-transparent black when unfocused to opaque white when
            // focused.
            color = ColorBlend.blend(focusFraction, 0x80000000.toInt(), 0xFFFFFFFF.toInt())
        }

        canvas.drawRect(bounds, paint)

        paint.style = Paint.Style.FILL_AND_STROKE

        logo?.run {
            if (width > 0 && height > 0) {
                val aspectRatio = width.toFloat() / height.toFloat()

                // bounds is first fitted to the logo's aspect ratio: a 400x225 frame with a 2:1
                // logo gives 200, so 12.5 is inset top and bottom.
                var logoHeight = bounds.width() / aspectRatio

                if (bounds.height() != logoHeight) {
                    bounds.inset(0f, (bounds.height() - logoHeight) / 2)
                }

                // The logo box then spans 30% of the fitted width and 30% of the fitted height
                // from the top-left corner: 120 by 60 in the example above.
                logoHeight = bounds.width() * 0.3f
                val logoWidth = bounds.height() * 0.3f

                bounds.right = bounds.left + logoHeight
                bounds.bottom = bounds.top + logoWidth

                sourceRect.set(0, 0, width, height)

                // The logo goes from half to full opacity as focus rises.
                paint.alpha = (255 * (.5f + .5f * focusFraction)).roundToInt()

                canvas.drawBitmap(this, sourceRect, bounds, paint)
            }
        }

        super.onDraw(canvas)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        setFocus(gainFocus)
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
        // Only a change of parent height resizes the card: integer division makes a 1080 px parent
        // give height 270 and width 270 / 9 * 16 = 480, and 1000 px give 250 and 432.
        if ((bottom - top) != (oldBottom - oldTop)) {
            layoutParams.apply {
                height = (bottom - top) / 4
                width = height / 9 * 16
            }
            requestLayout()
            if (channelId > 0) {
                // The logo is requested again because its request sizes come from these layout
                // params.
                loadLogo(channelId)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewRect.set(0, 0, w, h)
    }


}
