/*
 * Draws one device card: a remote image, the last-seen time, the current channel and programme, an
 * access pocket with schedule and child icons, a weekday schedule strip, and below it the device
 * name with a pin icon. Data arrives through onDataUpdated as DevicesLayout.PosterData, and the
 * view then observes that device's state, schedule days and child flag LiveData. Each observer
 * updates fields or drawable filters and then calls invalidate. setDeviceState turns the state
 * into a time string and wrapped text lines ahead of time, so drawTop and drawBottom only measure
 * and paint. Registrations use observeForever, so each one is paired with a removal in
 * onDataUpdated or onDetachedFromWindow.
 */
package tv.zaltato.android.ui.right.devices

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Observer
import com.bumptech.glide.load.Option
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import appcore.AppConfig
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import kotlin.math.roundToInt
import tv.zaltato.android.v2.data.Devices as DeviceModel
import poster.Poster
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import util.ColorBlend

@Keep
class DevicesPoster : Poster {

    /**
     * The three icon drawables are mutated in the constructors, so the tint, colour filter, alpha
     * and bounds set here stay local to this view instead of affecting other users of the same
     * drawable resource.
     */
    private val pinDrawable : Drawable
    private val childDrawable : Drawable
    private val scheduleDrawable : Drawable

    private val accessText : String
    private var timeString : String
    private var programString : String
    private var channelString : String
    /**
     * Lines produced by wrap in setDeviceState; drawTop paints only the first channel line but
     * every programme line.
     */
    private var channelArray : Array<String>
    private var programArray : Array<String>

    private val glige : RequestManager

    /**
     * One target is reused for every load, so glige.clear(glideTarget) in onDataUpdated cancels
     * the previous device's request before a new one starts.
     */
    private val glideTarget : CustomTarget<BitmapDrawable>

    private val colorInActive : Int
    private val colorActive : Int
    private val colorActiveBack : Int
    private val colorText : Int
    private val colorTextInverse : Int

    /**
     * Used for the pinned pin icon and for the schedule icon while any day is enabled;
     * colorFilterChild recolours the child icon when the child flag is true.
     */
    private val colorFilter : PorterDuffColorFilter
    private val colorFilterChild : PorterDuffColorFilter

    /**
     * Bitmap currently drawn at the top of the card; null until a cached copy is applied or the
     * Glide load finishes.
     */
    private var image : Bitmap? = null

    /**
     * Set by getTimeString and reset to false by onDataUpdated; drawTop uses it, together with
     * device.active, to choose the active card colour.
     */
    private var isOnline = false

    private var deviceState : DeviceModel.Device.State? = null

    /**
     * Each state change runs setDeviceState, which rebuilds the time text and the wrapped lines.
     */
    private val stateObserver = Observer<DeviceModel.Device.State?> { selection: DeviceModel.Device.State? -> setDeviceState(selection) }
    private val childObserver = Observer<Boolean> { value: Boolean ->
        if(value) childDrawable.colorFilter = colorFilterChild else childDrawable.clearColorFilter()
        invalidate()
    }
    /**
     * The value must be non-null because of the !! operator. Any positive value opens the pocket
     * and recolours the schedule icon; zero or less closes it and clears the filter.
     */
    private val daysObserver = Observer<Number?> { value: Number? ->
        if(value!!.toInt() > 0) {
            pocketOpen = true
            scheduleDrawable.colorFilter = colorFilter
        } else {
            pocketOpen = false
            scheduleDrawable.clearColorFilter()
        }
        invalidate()
    }

    /**
     * Height of the digit "0" at 12dp, measured once in the constructor and used as the line step
     * for all text rows, including the 11dp programme lines.
     */
    private val textHeight : Int
    private val paintText : TextPaint

    /**
     * Reused on each draw so that drawTop allocates no RectF for the highlight shape.
     */
    private val rectFTemp = RectF()

    /**
     * All three constructors do the same setup: load and tint the icons, reset the text fields,
     * create the Glide target, resolve theme colours into filters, and measure textHeight.
     */
    constructor(context: Context) : super(context) {
        pinDrawable = ContextCompat.getDrawable(context, R.drawable.pin)!!.mutate()
        with(ColorBlend.evaluator) { pinDrawable.tint(resolveColor(context, R.attr.colorMain)) }
        childDrawable = ContextCompat.getDrawable(context, R.drawable.child)!!.mutate()
        with(ColorBlend.evaluator) { childDrawable.tint(resolveColor(context, R.attr.colorMain)) }
        scheduleDrawable = ContextCompat.getDrawable(context, R.drawable.schedule)!!.mutate()
        with(ColorBlend.evaluator) { scheduleDrawable.tint(resolveColor(context, R.attr.colorMain)) }
        accessText = resources.getString(R.string.devices_access)
        timeString = ""
        programString = ""
        channelString = ""
        channelArray = arrayOf()
        programArray = arrayOf()
        // Requests use the application context, so Glide ties them to the application lifecycle
        // rather than to the hosting screen.
        glige = Glide.with(AppSingleton.getAppContext())
        glideTarget = object : CustomTarget<BitmapDrawable>() {
            override fun onResourceReady(resource: BitmapDrawable, transition: Transition<in BitmapDrawable>?) {
                // The result is drawn into a bitmap at its intrinsic size and passed to setImage,
                // which also caches a copy in PosterData.
                val bitmap = resource.toBitmap(resource.intrinsicWidth, resource.intrinsicHeight)
                setImage(bitmap)
            }
            override fun onLoadCleared(placeholder: Drawable?) {}
        }
        colorInActive = 0xFF212121.toInt()
        with(ColorBlend.evaluator) {
            colorActive = resolveColor(context, R.attr.themeAccent)
            colorActiveBack = resolveColor(context, R.attr.themeAccent)
            colorText = resolveColor(context, R.attr.colorText)
            colorTextInverse = resolveColor(context, R.attr.colorTextInverse)
        }
        colorFilter = PorterDuffColorFilter(colorActive, PorterDuff.Mode.SRC_ATOP)
        colorFilterChild = PorterDuffColorFilter(colorText, PorterDuff.Mode.SRC_ATOP)
        paintText = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paintText.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        // textHeight is measured at this 12dp size; setDeviceState and drawTop later change
        // textSize, but textHeight keeps this value.
        paintText.textSize = 12 * resources.displayMetrics.density
        val rect = Rect()
        paintText.getTextBounds("0",0,1, rect)
        textHeight = rect.height()
    }

    /**
     * Same setup as the single-argument constructor, with attrs passed to the superclass.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        pinDrawable = ContextCompat.getDrawable(context, R.drawable.pin)!!.mutate()
        with(ColorBlend.evaluator) { pinDrawable.tint(resolveColor(context, R.attr.colorMain)) }
        childDrawable = ContextCompat.getDrawable(context, R.drawable.child)!!.mutate()
        with(ColorBlend.evaluator) { childDrawable.tint(resolveColor(context, R.attr.colorMain)) }
        scheduleDrawable = ContextCompat.getDrawable(context, R.drawable.schedule)!!.mutate()
        with(ColorBlend.evaluator) { scheduleDrawable.tint(resolveColor(context, R.attr.colorMain)) }
        accessText = resources.getString(R.string.devices_access)
        timeString = ""
        programString = ""
        channelString = ""
        channelArray = arrayOf()
        programArray = arrayOf()
        glige = Glide.with(AppSingleton.getAppContext())
        glideTarget = object : CustomTarget<BitmapDrawable>() {
            override fun onResourceReady(resource: BitmapDrawable, transition: Transition<in BitmapDrawable>?) {
                val bitmap = resource.toBitmap(resource.intrinsicWidth, resource.intrinsicHeight)
                setImage(bitmap)
            }
            override fun onLoadCleared(placeholder: Drawable?) {}
        }
        colorInActive = 0xFF212121.toInt()
        with(ColorBlend.evaluator) {
            colorActive = resolveColor(context, R.attr.themeAccent)
            colorActiveBack = resolveColor(context, R.attr.themeAccent)
            colorText = resolveColor(context, R.attr.colorText)
            colorTextInverse = resolveColor(context, R.attr.colorTextInverse)
        }
        colorFilter = PorterDuffColorFilter(colorActive, PorterDuff.Mode.SRC_ATOP)
        colorFilterChild = PorterDuffColorFilter(colorText, PorterDuff.Mode.SRC_ATOP)
        paintText = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paintText.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        paintText.textSize = 12 * resources.displayMetrics.density
        val rect = Rect()
        paintText.getTextBounds("0",0,1, rect)
        textHeight = rect.height()
    }

    /**
     * Same setup as the other constructors, with attrs and defStyleAttr passed to the superclass.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        pinDrawable = ContextCompat.getDrawable(context, R.drawable.pin)!!.mutate()
        with(ColorBlend.evaluator) { pinDrawable.tint(resolveColor(context, R.attr.colorMain)) }
        childDrawable = ContextCompat.getDrawable(context, R.drawable.child)!!.mutate()
        with(ColorBlend.evaluator) { childDrawable.tint(resolveColor(context, R.attr.colorMain)) }
        scheduleDrawable = ContextCompat.getDrawable(context, R.drawable.schedule)!!.mutate()
        with(ColorBlend.evaluator) { scheduleDrawable.tint(resolveColor(context, R.attr.colorMain)) }
        accessText = resources.getString(R.string.devices_access)
        timeString = ""
        programString = ""
        channelString = ""
        channelArray = arrayOf()
        programArray = arrayOf()
        glige = Glide.with(AppSingleton.getAppContext())
        glideTarget = object : CustomTarget<BitmapDrawable>() {
            override fun onResourceReady(resource: BitmapDrawable, transition: Transition<in BitmapDrawable>?) {
                val bitmap = resource.toBitmap(resource.intrinsicWidth, resource.intrinsicHeight)
                setImage(bitmap)
            }
            override fun onLoadCleared(placeholder: Drawable?) {}
        }
        colorInActive = 0xFF212121.toInt()
        with(ColorBlend.evaluator) {
            colorActive = resolveColor(context, R.attr.themeAccent)
            colorActiveBack = resolveColor(context, R.attr.themeAccent)
            colorText = resolveColor(context, R.attr.colorText)
            colorTextInverse = resolveColor(context, R.attr.colorTextInverse)
        }
        colorFilter = PorterDuffColorFilter(colorActive, PorterDuff.Mode.SRC_ATOP)
        colorFilterChild = PorterDuffColorFilter(colorText, PorterDuff.Mode.SRC_ATOP)
        paintText = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paintText.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        paintText.textSize = 12 * resources.displayMetrics.density
        val rect = Rect()
        paintText.getTextBounds("0",0,1, rect)
        textHeight = rect.height()
    }

    /**
     * The file name is formatted into the configured image URL, and the request size is set
     * through Glide memory options: w reduced by 8dp for "w" and hTop for "h". Memory options take
     * part only in the memory-cache key.
     */
    private fun getImage(file: String) {
        val target = glige.`as`(BitmapDrawable::class.java).load(String.format(AppConfig.values.deviceImage.url, file))
        target.set(Option.memory("w"), w - (8 * resources.displayMetrics.density).roundToInt())
        target.set(Option.memory("h"), hTop)
        // Replace the poster's default background colours with the current theme's
        target.set(Option.memory("color_replace"), "[[\"#263238\", \"" +
            String.format("#%06X", 0xFFFFFF and TypedValue().also { context.theme.resolveAttribute(R.attr.themeBg900, it, true) }.data) +
            "\"],[\"#37474F\", \"" +
            String.format("#%06X", 0xFFFFFF and TypedValue().also { context.theme.resolveAttribute(R.attr.themeBg800, it, true) }.data) +
            "\"]]")
        // The finished drawable arrives in glideTarget.onResourceReady, which calls setImage.
        target.into(glideTarget)
    }

    // Builds the "last seen" text; a device seen within the last minute counts as online
    private fun getTimeString(lastTime: Int?) {
        // Example: lastTime 150 seconds in the past gives sec 150, which is at least 60 and under
        // 3600, so time is 150/60 = 2 and the text is "2", the plural word for unit 1, then the
        // "ago" string. A sec of 90000 falls between 86400 and 172800 and gives "yesterday";
        // 200000 gives 200000/86400 = 2 with unit 0. A timestamp in the future gives a negative
        // sec, which is below 60 and counts as online.
        timeString = if(lastTime == null) {
            isOnline = false
            ""
        } else {
            val sec = (System.currentTimeMillis() / 1000).toInt() - lastTime
            if(sec < 60) {
                isOnline = true
                context.getString(R.string.devices_time_now)
            } else {
                isOnline = false
                if(sec < 3600) {
                    val time = sec/60
                    time.toString() + " " + with(ColorBlend.evaluator) { plural(resources, time, 1, false) } + " " + context.getString(R.string.ago)
                } else if(sec < 86400) {
                    val time = sec/3600
                    time.toString() + " " + with(ColorBlend.evaluator) { plural(resources, time, 2, false) } + " " + context.getString(R.string.ago)
                } else if(sec < 172800) {
                    context.getString(R.string.yesterday)
                } else {
                    val time = sec/86400
                    time.toString() + " " + with(ColorBlend.evaluator) { plural(resources, time, 0, false) } + " " + context.getString(R.string.ago)
                }
            }
        }
    }

    /**
     * A null state clears every text field. Otherwise the time is rebuilt each call, but each text
     * is wrapped again only when its string changes, and invalidate redraws the card either way.
     */
    private fun setDeviceState(deviceState: DeviceModel.Device.State?) {
        this.deviceState = deviceState
        if(deviceState == null) {
            timeString = ""
            programString = ""
            programArray = arrayOf()
            channelString = ""
            channelArray = arrayOf()
        } else {
            getTimeString(deviceState.time.toInt())
            // The title's string form is compared with "null", so a null title clears the
            // programme text instead of showing the word.
            if(deviceState.title.toString() != "null") {
                if(programString != deviceState.title.toString()) {
                    // wrap measures with paintText, so its size must match the size drawTop uses
                    // for programme lines (11dp) before wrapping; channel lines use 12dp.
                    paintText.textSize = resources.displayMetrics.density * 11
                    programString = deviceState.title.toString()
                    // Both texts wrap to the width (w/1.55f).roundToInt(); programme text is
                    // passed 3 as its last argument and channel text is passed 1.
                    programArray = with(ColorBlend.evaluator) { wrap(programString, (w/1.55f).roundToInt(), paintText, 3) }
                }
            } else {
                programString = ""
                programArray = arrayOf()
            }
            if(deviceState.name.toString() != "null") {
                if(channelString != deviceState.name.toString()) {
                    paintText.textSize = resources.displayMetrics.density * 12
                    channelString = deviceState.name.toString()
                    channelArray = with(ColorBlend.evaluator) { wrap(channelString, (w/1.55f).roundToInt(), paintText, 1) }

                }
            } else {
                channelString = ""
                channelArray = arrayOf()
            }
        }
        invalidate()
    }

    /**
     * A copy of the first non-null bitmap is stored in PosterData so a rebound poster reuses it instead of
     * loading again. An existing cached bitmap is never replaced.
     */
    private fun setImage(image: Bitmap?) {
        this.image = image
        (data as? DevicesLayout.PosterData)?. let {
            if(it.bitmap == null)
                it.bitmap = image?.copy(image.config ?: Bitmap.Config.ARGB_8888, false)
        }
        invalidate()
    }

    /**
     * Observers move from the old device to the new one in this order. An isOnline left from the
     * previous device is reset so it cannot colour the new card before its state arrives.
     */
    override fun onDataUpdated(from: Any, to: Any) {
        isOnline = false
        (from as? DevicesLayout.PosterData)?. let {
            it.device.state.removeObserver(stateObserver)
            it.device.schedule.childLive.removeObserver(childObserver)
            it.device.schedule.daysLive.removeObserver(daysObserver)
        }
        (to as? DevicesLayout.PosterData)?. let {
            // The pending load into the shared target is cleared before a new one starts, so a
            // late image for the previous device is never delivered to this card.
            glige.clear(glideTarget)
            // observeForever delivers the current value at once when one is set, so the state,
            // child and days observers run for the new device during these calls.
            it.device.state.observeForever(stateObserver)
            it.device.schedule.childLive.observeForever(childObserver)
            it.device.schedule.daysLive.observeForever(daysObserver)
            // A cached bitmap is reused without a request. Otherwise setImage(null) removes the
            // previous device's image first, so the old picture is not shown while the new one
            // loads.
            if(it.bitmap != null) {
                setImage(it.bitmap)
            } else {
                setImage(null)
                getImage(it.device.imageUrl)
            }
            pinDrawable.colorFilter = if(it.device.pinned) colorFilter else null
            invalidate()
        }
    }

    /**
     * Registration here restores the observers removed in onDetachedFromWindow, so a card that is
     * reattached with the same data keeps updating.
     */
    override fun onAttachedToWindow() {
        (data as? DevicesLayout.PosterData)?. let {
            it.device.state.observeForever(stateObserver)
            it.device.schedule.daysLive.observeForever(daysObserver)
            it.device.schedule.childLive.observeForever(childObserver)
        }
        super.onAttachedToWindow()
    }

    /**
     * observeForever is not tied to a lifecycle, so without these removals the LiveData would keep
     * calling this view and holding a reference to it after it leaves the window.
     */
    override fun onDetachedFromWindow() {
        (data as? DevicesLayout.PosterData)?. let {
            it.device.state.removeObserver(stateObserver)
            it.device.schedule.daysLive.removeObserver(daysObserver)
            it.device.schedule.childLive.removeObserver(childObserver)
        }
        super.onDetachedFromWindow()
    }

    override fun drawTop(canvas: Canvas, l: Float, t: Float, r: Float, b: Float) {
        (data as? DevicesLayout.PosterData)?. let { poster ->
            val density = resources.displayMetrics.density
            val device = poster.device
            // The card drops by 6dp when focusFraction is 0 and sits flush at t when focusFraction
            // is 1.
            val top = (6 * density) * (1f - focusFraction)
            image?. let {
                // The image is drawn 4dp inside each side, and its height is scaled to keep the
                // aspect ratio. Example: a 200x100 bitmap over a width of 300px gives a height of
                // 150px.
                rectF.set(l+4*density, t+top, r-4*density, t+top+it.height/it.width.toFloat()*(r-l-8*density))
                rect.set(0, 0, it.width, it.height)
                paint.alpha = 255
                canvas.drawBitmap(it, rect, rectF, paint)
            }
            // Card background
            paint.color = if(device.active || isOnline) colorActiveBack else colorInActive
            rectF.set(l+16*density, t+35*density+top, r-16*density, b)
            canvas.drawRect(rectF, paint)
            // Diagonal highlight over the card
            paint.color = Color.WHITE
            // Highlight alpha grows with focus: 0.04*255 = 10 when unfocused, 0.08*255 = 20 when
            // fully focused.
            paint.alpha = ((0.04f+focusFraction*0.04f)*255f).roundToInt()
            rectFTemp.set(rectF)
            // The first save keeps the clip to the card and is restored only after the text is
            // drawn, so the highlight and all text rows are clipped to the card. The second save
            // covers only the rotation.
            canvas.save()
            canvas.clipRect(rectFTemp)
            canvas.save()
            canvas.rotate(14f, rectF.centerX(), rectF.bottom)
            // The shape is the left half of the card, extended up and to the left by the card's
            // height and rotated 14 degrees around the card's bottom centre, so a slanted band
            // crosses the card.
            rectFTemp.right = rectFTemp.left + rectFTemp.width()/2f
            rectFTemp.top -= rectFTemp.height()
            rectFTemp.left -= rectFTemp.height()
            canvas.drawRect(rectFTemp, paint)
            canvas.restore()
            // Time
            paintText.textSize = 12 * density
            paintText.color = colorTextInverse
            paintText.alpha = 178
            // The first baseline sits 8dp plus textHeight below the card top. Each later row adds
            // 12dp plus textHeight, and each programme line adds 4dp plus textHeight.
            var textY = rectF.top+8*density+textHeight
            // The time is right-aligned 12dp from the card's right edge by subtracting its
            // measured width; the programme lines below are aligned the same way.
            canvas.drawText(timeString, rectF.right-12*density-paintText.measureText(timeString), textY, paintText)
            paintText.alpha = 255
            // Draw channel
            textY += 12 * density + textHeight
            if(channelArray.isNotEmpty()) {
                canvas.drawText(channelArray[0], rectF.left+12*density, textY, paintText)
            }
            // Draw Program
            paintText.alpha = 178
            textY += 12 * density + textHeight
            paintText.textSize = 11 * density
            programArray.forEach {
                canvas.drawText(it, rectF.right-12*density-paintText.measureText(it), textY, paintText)
                textY += 4 * density + textHeight
            }

            canvas.restore()

            // Draw Pocket
            val pocket = drawPocket(canvas)
            // The pocket contents show while the pocket is open, and fade out as selectedFraction
            // rises to 1 when it is closed. Example: closed with selectedFraction 0.25 gives alpha
            // 0.75.
            if(pocketOpen || selectedFraction < 1f) {
                val alpha = if(pocketOpen) 1f else 1f-selectedFraction
                paintText.textSize = 12 * density
                // Requires a non-null days value, like daysObserver. Enabled days draw the label
                // in the accent colour at full alpha; otherwise it uses the text colour at 70%.
                if(device.schedule.daysLive.value!! > 0) {
                    paintText.color = colorActive
                    paintText.alpha = (255 * alpha).roundToInt()
                } else {
                    paintText.color = colorText
                    paintText.alpha = (0.7f * 255 * alpha).roundToInt()
                }
                val pocketTop = b - pocket
                canvas.drawText(accessText, l + 18 * density, pocketTop - 2 * density, paintText)
                val rad = (10 * density).roundToInt()
                val cx = (r - 20 * density).roundToInt()
                val cy = (pocketTop + hPocket / 2f - 4 * density).roundToInt()
                // Both icons are 20dp squares. The schedule icon is centred 20dp from the right,
                // and the child icon is moved left by 3*rad = 30dp, leaving a 10dp gap.
                scheduleDrawable.bounds.set(cx - rad, cy - rad, cx + rad, cy + rad)
                if (device.schedule.daysLive.value!! > 0) {
                    scheduleDrawable.alpha = 255
                    // With days enabled, the child icon is fully opaque only when the child flag
                    // is set; 0.3*255 rounds to 77.
                    if(device.schedule.childLive.value!!)
                        childDrawable.alpha = 255
                    else
                        childDrawable.alpha = (0.3f*255).roundToInt()
                } else {
                    scheduleDrawable.alpha = (0.3f*255).roundToInt()
                    childDrawable.alpha = (0.3f*255).roundToInt()
                }
                scheduleDrawable.draw(canvas)
                childDrawable.bounds.set(scheduleDrawable.bounds)
                childDrawable.bounds.offset(-3 * rad, 0)
                childDrawable.draw(canvas)
            }
            // One bar per weekday; the scheduled interval of an enabled day is highlighted
            paint.strokeWidth = density
            // Seven bars of width pw with 2dp gaps, starting at 2dp: 2dp + 7pw + 6*2dp = width -
            // 2dp, so the strip leaves 2dp at each side.
            val pw = (this.width - 16 * density)/7f
            var barLeft = 2*density
            val barY = b - 3*density
            for(i in 0..6) {
                // Bit i of the days value enables bar i. Example: 5 (binary 101) highlights bars 0
                // and 2.
                if((device.schedule.daysLive.value!!.toInt() and (1 shl i)) > 0) {
                    paint.color = colorText
                    paint.alpha = 178
                    device.schedule.apply {
                    // start and end are scaled over 1440 to positions within the bar. Example: pw
                    // 100, start 360, end 1080 gives text-coloured segments at 0..25 and 75..100
                    // and an accent segment at 25..75.
                    canvas.drawLine(
                        barLeft,
                        barY,
                        barLeft + start / 1440f * pw,
                        barY,
                        paint
                    )
                    canvas.drawLine(
                        barLeft + end / 1440f * pw,
                        barY,
                        barLeft + pw,
                        barY,
                        paint
                    )
                    paint.color = colorActive
                    canvas.drawLine(
                        barLeft + start / 1440f * pw,
                        barY,
                        barLeft + end / 1440f * pw,
                        barY,
                        paint
                    )
                    }
                } else {
                    paint.color = colorText
                    paint.alpha = 178
                    canvas.drawLine(
                        barLeft,
                        barY,
                        barLeft + pw,
                        barY,
                        paint
                    )
                }
                barLeft += pw + 2 * density
            }
            // Stroke width goes back to 0 so later fills and hairlines with the shared paint are
            // not affected.
            paint.strokeWidth = 0f
        }
        // The superclass draws after this card, so its output lies on top of it.
        super.drawTop(canvas, l, t, r, b)
    }

    override fun drawBottom(canvas: Canvas, l: Float, t: Float, r: Float, b: Float) {
        // The superclass draws first here, so the name and pin are painted over its output.
        super.drawBottom(canvas, l, t, r, b)
        (data as? DevicesLayout.PosterData)?. let { poster ->
            val device = poster.device
            // Device name
            val density = resources.displayMetrics.density
            paintText.textSize = 12 * density
            // The name's alpha runs from 70% of colorText's alpha when unfocused to 100% when
            // fully focused, keeping colorText's RGB.
            paintText.color = Color.argb(((0.7f+0.3f*focusFraction)*Color.alpha(colorText)).toInt(), Color.red(colorText), Color.green(colorText), Color.blue(colorText))
            val midY = b - (b - t)/2
            val textY = midY+textHeight/2
            canvas.drawText(poster.device.name, l+12*density, textY, paintText)
            val rad = (10 * density).roundToInt()
            val cx = (r - 20 * density).roundToInt()
            val cy = midY.roundToInt()
            // The pin is a 20dp square centred 20dp from the right and vertically on the middle of
            // the bottom area.
            pinDrawable.bounds.set(cx - rad, cy - rad, cx + rad, cy + rad)
            if(device.pinned) {
                pinDrawable.alpha = 255
                pinDrawable.draw(canvas)
            } else {
                pinDrawable.alpha = (0.3f*255).roundToInt()
                // An unpinned device shows the pin at 77 alpha, turned 90 degrees around its own
                // centre; save and restore keep the rotation from affecting later drawing.
                canvas.save()
                canvas.rotate(90f, cx.toFloat(), cy.toFloat())
                pinDrawable.draw(canvas)
                canvas.restore()
            }
        }
    }

}
