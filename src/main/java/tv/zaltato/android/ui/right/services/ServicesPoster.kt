/*
 * Draws a service package card on top of the Poster base view. onDataUpdated binds a PosterData:
 * it unhooks the previous data's LiveData observers, works out the discount, the price pair, the
 * status text, the date and a background, and then observes duration, package state and the
 * suspended flag. Those observers recompute the text; a duration change also animates the price,
 * the discount fraction and the shown period through priceAnimator. Each change ends in
 * invalidate. drawTop and drawBottom then paint from the fields set this way, together with the
 * base class's focusFraction and selectedFraction. Attaching and detaching the view adds and
 * removes the same three observers.
 */
package tv.zaltato.android.ui.right.services

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import androidx.annotation.Keep
import androidx.core.content.ContextCompat.getColor
import androidx.core.content.ContextCompat.getDrawable
import androidx.lifecycle.Observer
import color.ColorEvaluator
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import appcore.AppConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import servicespage.MeasureUnit as DurationUnit
import model.DurationUnits.ServiceState
import model.DurationUnits.ServiceStatus
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.R
import tv.zaltato.android.ui.right.services.ServicesLayout.PosterData
import poster.Poster
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

@Keep
class ServicesPoster : Poster {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    /**
     * Theme colours are resolved once, when the view is built; TypedValue.data holds the resolved
     * colour int.
     */
    private val colorAccent: Int =
        TypedValue().also { context.theme.resolveAttribute(R.attr.colorAccent, it, true) }.data
    private val colorText: Int =
        TypedValue().also { context.theme.resolveAttribute(R.attr.colorText, it, true) }.data
    private val colorMain: Int =
        TypedValue().also { context.theme.resolveAttribute(R.attr.colorMain, it, true) }.data
    /**
     * These colours tint the price, period and status text while a discount is shown, and fill the
     * card behind it.
     */
    private val colorDiscount: Int = getColor(getContext(), R.color.discount_amber_600)
    private val colorDiscountBack: Int = getColor(getContext(), R.color.discount_amber_700)
    /**
     * This is painted behind the top area of the card. onDataUpdated sets it, and so do the two
     * Glide targets when their images arrive.
     */
    private var cardBack: Drawable? = null
    /**
     * Holds the Glide load that is still running, so that the next onDataUpdated can clear it. A
     * late image from the previous package then never replaces the new background.
     */
    private var cardBackTarget: Target<Bitmap>? = null

    /**
     * Main-thread scope whose child jobs are cancelled on every rebind.
     */
    private val scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Main)
    /**
     * A scratch rectangle reused by the drawing code, so no new rectangle is allocated per frame.
     */
    private val rectFTemp = RectF()
    private val paintText: TextPaint
    /**
     * Pixel height of the digit "0" at 12 dp; it is used to centre text vertically in rows.
     */
    private val textHeight: Int
    private val paintTextLight: TextPaint
    private val discountSticker: Drawable
    private val discountGift: Drawable
    /**
     * Runs from 0 (plain card) to 1 (discount fully shown). It drives the background, text and
     * icon colours, the sticker's slide and the struck-out price.
     */
    private var discountFraction = 0f
    private val stateObserver: Observer<ServiceStatus> = Observer(this::onStateChanged)
    private val suspendObserver: Observer<Boolean> = Observer(this::observeSuspend)
    /**
     * With WEEK, day counts are divided by 7 before display and before counting dashes in the
     * progress line.
     */
    var durationUnit: DurationUnit = DurationUnit.WEEK
    /**
     * The duration in days that is currently shown. During a price animation it passes through the
     * values between the old and the new duration.
     */
    private var periodValue = 0

    private val durationObserver: Observer<Int> = Observer(this::observeDuration)

    private var textChannels: String = ""
    private var textCatchUp: String = ""

    private var textState: String = ""
    private var textStateUntil: String = ""
    private var textStateUntilDay: String = ""
    private var textStateUntilDate: String = ""
    private var textCatchUpTitle: String = resources.getString(R.string.services_catch_up)
    private var textTimeShift: String = resources.getString(R.string.services_minutes)
    private var textTimeShiftTitle: String = resources.getString(R.string.services_time_shift)
    private var textScreenTitle: String = resources.getString(R.string.services_screens)
    private var textListTitle: String = resources.getString(R.string.services_lists)
    /**
     * When screens are hidden, the feature titles are shown in full and the screen icons are not
     * drawn.
     */
    private var showScreens = true
    private var textPeriodLen: String = resources.getString(R.string.services_card_period_len)
    private var textUah: String = resources.getString(R.string.services_card_uah)

    /**
     * Non-null only when the package has a price with a discount; the poster then treats it as the
     * single discounted duration.
     */
    private var discount: Discount? = null

    /**
     * Runs from 0 to 1. When cancel() ends a running animation, the end listener strips its update
     * listener before observeDuration adds the next one.
     */
    private val priceAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        addListener(PriceAnimationEndListener(this))
    }
    /**
     * first is the price being shown, in minor units, and it is animated. second is the original
     * price that is drawn struck out, or 0 when there is none.
     */
    private var priceValue = Pair(0, 0)
    /**
     * Selects the status text colour: 1 is accent, 2 is discount, and 0 is neutral text that fades
     * as the card is selected.
     */
    private var textStateColorType: Int = 0

    private val drawableTimeShift: Drawable
    private val drawableCatchUp: Drawable

    private val gradient: GradientDrawable
    private val blister: Drawable
    private val path: Path
    private val mPerfPath: Path
    private val mScreenPath: Path
    private val matrixTransform: Matrix
    private val matrixColor: ColorMatrix

    /**
     * Builds the paints, drawables and paths once, so drawing only changes their colour, alpha and
     * bounds.
     */
    init {
        val rect = Rect()
        paintText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
            textSize = 12 * resources.displayMetrics.density
            // The bounds of a single digit give the cap height that textHeight stores.
            getTextBounds("0", 0, 1, rect)
        }
        textHeight = rect.height()
        paintTextLight = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            textSize = 28 * resources.displayMetrics.density
            // Narrows the large light digits horizontally to 70 % of their width.
            textScaleX = 0.7f
        }
        // mutate() gives this view its own drawable state, so alpha and tint changes here do not
        // reach other users of the same resource.
        discountSticker = getDrawable(getContext(), R.drawable.ic_sticker)!!.mutate()
        discountGift = getDrawable(getContext(), R.drawable.gift)!!.mutate()
        drawableTimeShift =
            getDrawable(getContext(), R.drawable.ic_pause_circle_outline)!!.mutate()
        drawableCatchUp = getDrawable(getContext(), R.drawable.ic_history)!!.mutate()
        // A left-to-right shine band, which drawTop draws rotated and clipped over the card.
        gradient = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                0,
                50529027,
                101584398,
                270475039,
                322451512,
                408377175,
                595492478,
                665627820,
                853598432,
                956301311,
                853927397,
                665890992,
                595689857,
                408508761,
                322517305,
                270540832,
                101584398,
                50529027,
                0
            )
        )
        // The blister covers the whole top area, w by hTop, as sized by the base class.
        blister = getDrawable(getContext(), R.drawable.services_card_blister)!!.mutate().apply {
            setBounds(0, 0, w, hTop)
        }
        path = Path()
        // The notch outline: a 10 dp left half-circle, a 12 dp arc across the top and a 10 dp
        // right half-circle, 36 dp wide in all. drawTop moves it by width / 2 − 18 dp, which
        // centres it, and clips it out of the top edge.
        mPerfPath = Path().apply {
            val density = resources.displayMetrics.density
            arcTo(RectF(0f, 4 * density, 10 * density, 14 * density), 90f, 180f, true)
            arcTo(
                RectF(12 * density, 0 * density, 24 * density, 12 * density),
                200f,
                140f,
                false
            )
            arcTo(
                RectF(26 * density, 4 * density, 36 * density, 14 * density),
                270f,
                180f,
                false
            )
            close()
        }
        // A triangle 12 dp wide at the top that narrows to a point 72 dp lower. It is drawn at 60
        // % of the front screen's width as a glare edge.
        mScreenPath = Path().apply {
            val density = resources.displayMetrics.density
            lineTo(12 * density, 0f)
            lineTo(0f, 72 * density)
            close()
        }
        matrixTransform = Matrix()
        matrixColor = ColorMatrix()
    }

    /**
     * Picks the plural form: type 1 uses the channel strings, and any other type uses the day
     * strings. Numbers whose last two digits are 11 to 19 take the "10" form. Otherwise the last
     * digit decides: 1 gives the "1" form, 2 to 4 the "2_4" form, and everything else the "10"
     * form. For example, 112 gives "10", 21 gives "1" and 23 gives "2_4".
     */
    private fun getStringByNumber(number: Int, type: Int): String {
        var fixNumber = number
        return if (fixNumber % 100 in 11..19)
            resources.getString(if (type == 1) R.string.services_channel_10 else R.string.day_10)
        else {
            // The two loops reduce the number to its last digit, except that 10, 20 and so on stop
            // at 10 and fall to the else branch. For example, 110 becomes 10 and 21 becomes 1.
            while (fixNumber > 100) {
                fixNumber -= 100
            }
            while (fixNumber > 10) {
                fixNumber -= 10
            }
            when (fixNumber) {
                1 -> return resources.getString(if (type == 1) R.string.services_channel_1 else R.string.day_1)
                2, 3, 4 -> return resources.getString(
                    if (type == 1) R.string.services_channel_2_4 else R.string.day_2_4
                )
                else -> return resources.getString(if (type == 1) R.string.services_channel_10 else R.string.day_10)
            }
        }
    }

    /**
     * Only stores the drawable; callers that need it shown at once call invalidate themselves.
     */
    fun setCardBack(cardBack: Drawable?) {
        this.cardBack = cardBack
    }

    /**
     * Sets the label, the day number and the month/year/time text for the date row. Values are
     * epoch seconds and are multiplied by 1000 for Calendar.
     */
    private fun setDate(state: ServiceStatus, date: Int, suspend: ServiceState) {
        val calendar = Calendar.getInstance()
        // For a paid current period, a suspended package shows its suspend date instead of the
        // paid-until date. suspended.value must be non-null on this path.
        if (state == ServiceStatus.CURRENT || state == ServiceStatus.CURRENT_NEXT) {
            calendar.timeInMillis =
                (if (!suspend.suspended.value!!) date.toLong() else suspend.suspendDate.toLong()) * 1000L
            textStateUntil =
                resources.getString(R.string.services_card_state_payed_to)
        } else {
            calendar.timeInMillis = date * 1000L
            textStateUntil =
                resources.getString(R.string.services_card_state_available_from)
        }
        textStateUntilDay = calendar.get(Calendar.DAY_OF_MONTH).toString()
        // The app language, or the device language when none is set, picks the month names: en and
        // ru are kept, and every other language uses uk.
        val locale = when (AppConfig.language ?: Locale.getDefault().language) {
            "en" -> "en"
            "ru" -> "ru"
            else -> "uk"
        }

        // The day of the month is left out here because drawTop draws it separately, in the larger
        // light font.
        val format = SimpleDateFormat("MMM yyyy HH:mm", Locale(locale))
        textStateUntilDate = format.format(calendar.time)
    }

    /**
     * Re-tints only when the value actually changes. The icons move from white towards black as
     * the discount background fades in; for example, at 0.5 they are halfway between.
     */
    private fun setDiscountFraction(discountFraction: Float) {
        if (this.discountFraction != discountFraction) {
            this.discountFraction = discountFraction
            val iconColor = ColorEvaluator.evaluate(discountFraction, Color.WHITE, Color.BLACK)
            ColorEvaluator.tint(drawableCatchUp, iconColor)
            ColorEvaluator.tint(drawableTimeShift, iconColor)
        }
    }

    /**
     * Does nothing until suspense, state and PosterData data are all present. Otherwise it sets
     * textState and textStateColorType, and in every branch it also sets the base class's
     * pocketOpen.
     */
    private fun setStateText(state: ServiceStatus?, suspense: Boolean?, duration: Int) {
        if (suspense != null && state != null && data is PosterData) {
            var status = 1
            // A discount on the selected duration takes priority over the package state and uses
            // the discount colour (status 2).
            val string = if (discount?.days == duration) {
                status = 2
                pocketOpen = false
                resources.getString(R.string.services_card_state_discount)
            } else {
                // branches follow the declaration order of ServiceStatus
                when (state.ordinal) {
                    0 -> {
                        pocketOpen = false
                        resources.getString(R.string.services_card_state_active)
                    }
                    1 -> {
                        status = 0
                        pocketOpen = false
                        resources.getString(R.string.services_card_state_available)
                    }
                    2 -> {
                        val d = (data as PosterData).actualDate.value
                        // Only set when the actual date is positive; a missing or zero date leaves
                        // it false.
                        pocketOpen = (d ?: 0) > 0
                        resources.getString(if (!suspense) R.string.services_card_state_payed else R.string.services_card_state_suspense)
                    }
                    3 -> {
                        val d = (data as PosterData).actualDate.value
                        pocketOpen = (d ?: 0) > 0
                        // With state 3, the "next" label appears only for the duration already
                        // bought as next; for example, nextDays 30 with duration 30 gives "next",
                        // and duration 7 gives neutral "available".
                        if ((data as PosterData).packet.nextDays == duration)
                            resources.getString(R.string.services_card_state_next)
                        else {
                            status = 0
                            resources.getString(R.string.services_card_state_available)
                        }
                    }
                    4 -> {
                        val d = (data as PosterData).actualDate.value
                        pocketOpen = (d ?: 0) > 0
                        when {
                            (data as PosterData).packet.currentDays == duration -> {
                                resources.getString(if (!suspense) R.string.services_card_state_payed else R.string.services_card_state_suspense)
                            }
                            (data as PosterData).packet.nextDays == duration -> {
                                resources.getString(R.string.services_card_state_next)
                            }
                            else -> {
                                status = 0
                                resources.getString(R.string.services_card_state_available)
                            }
                        }
                    }
                    // State 5 sets pocketOpen unconditionally, without checking the actual date.
                    5 -> {
                        pocketOpen = true
                        resources.getString(R.string.services_card_state_archive)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            textState = string
            textStateColorType = status
        }
    }

    /**
     * A null suspended value makes setStateText do nothing, so only the redraw happens until the
     * flag is known.
     */
    private fun onStateChanged(state: ServiceStatus?) {
        setStateText(
            state, (data as PosterData?)?.suspend?.suspended?.value, periodValue
        )
        invalidate()
    }

    /**
     * The date must be recomputed too, because setDate switches between the paid-until date and
     * the suspend date according to this flag. Both the package state and actualDate must be
     * non-null here.
     */
    private fun observeSuspend(suspend: Boolean?) {
        if (data is PosterData) {
            val data = data as PosterData
            setStateText(
                data.packet.state.value, suspend, periodValue
            )
            setDate(
                data.packet.state.value!!, data.actualDate.value!!, data.suspend
            )
            invalidate()
        }
    }

    /**
     * Skips a duration that is already shown. A null period still enters this block.
     */
    private fun observeDuration(period: Int?) {
        if (period == null || periodValue != period) {
            // Stopping the running animation fires its end listener, which removes the old update
            // listener; without that, two listeners would fight over priceValue.
            priceAnimator.cancel()
            if (data is PosterData) {
                val data = data as PosterData
                setStateText(
                    data.packet.state.value,
                    data.suspend.suspended.value, period!!
                )
                val startDiscount = discountFraction
                val endPrice: Int
                val endDiscount: Float
                // Switching to the discounted duration: the full price of that duration becomes
                // the struck-out value, the shown price moves towards the discount price and the
                // fraction moves towards 1.
                if (discount?.days == period) {
                    priceValue = Pair(
                        priceValue.first, data.packet.prices[data.durations.indexOf(period)].price
                    )
                    endDiscount = 1f
                    endPrice = discount!!.price
                } else {
                    priceValue = Pair(priceValue.first, 0)
                    // If the duration has no matching price, the first price is used; with no
                    // prices at all, the shown price stays where it is.
                    endPrice = if (data.durations.indexOf(period) < 0 || data.durations.indexOf(period) >= data.packet.prices.size) {
                        if (data.packet.prices.isNotEmpty()) data.packet.prices[0].price else priceValue.first
                    } else {
                        data.packet.prices[data.durations.indexOf(period)].price
                    }
                    endDiscount = 0f
                }
                val startPrice = priceValue.first
                val startPeriod = periodValue
                // Each frame interpolates linearly from the values captured above. For example,
                // moving from 15000 to 9900 at fraction 0.5 gives 12450. The period moving from 7
                // to 30 gives 18 at the same fraction, because toInt truncates 18.5.
                priceAnimator.addUpdateListener { animator ->
                    setDiscountFraction(
                        animator.animatedFraction * (endDiscount - startDiscount) + startDiscount
                    )
                    priceValue =
                        Pair(
                            (animator.animatedFraction * (endPrice - startPrice) + startPrice).roundToInt(),
                            priceValue.second
                        )
                    periodValue = (animator.animatedFraction * (period - startPeriod) + startPeriod).toInt()
                    invalidate()
                }
                // PriceAnimationEndListener removes this listener when the run ends or is
                // cancelled.
                priceAnimator.start()
            } else {
                // Without PosterData there is no price to animate, so the period jumps straight to
                // the new value.
                periodValue = period!!
                invalidate()
            }
        }
    }

    /**
     * Draws the bottom strip. The package name is on the left; "price / period" is laid out from
     * the right edge leftwards, each piece placed by measuring its text.
     */
    override fun drawBottom(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        super.drawBottom(canvas, left, top, right, bottom)
        if (data is PosterData) {
            val density = resources.displayMetrics.density
            paintText.textSize = 12 * density
            // The colour is blended by a factor that runs from 0.7 when unfocused to 1.0 when
            // fully focused.
            val primaryTextColor =
                ColorEvaluator.blend(0.7f + 0.3f * focusFraction, colorText)
            paintText.color = primaryTextColor
            // Puts the digit's vertical centre on the strip's centre line.
            val y = bottom - (bottom - top) / 2f + textHeight / 2
            val text = (data as PosterData).packet.features.bundle.name
            canvas.drawText(text, left + 12 * density, y, paintText)

            // For example, periodValue 28 in WEEK mode shows "4" followed by the week suffix.
            val period = "${periodValue / if (durationUnit == DurationUnit.WEEK) 7 else 1}$textPeriodLen"
            paintText.color = if (discountFraction > 0)
                ColorEvaluator.evaluate(
                    discountFraction,
                    primaryTextColor,
                    colorDiscount
                )
            else
                primaryTextColor
            // The period, the slash and the price use the discount colour to the same degree as
            // discountFraction.
            val periodX = right - 12 * density - paintText.measureText(period)
            canvas.drawText(period, periodX, y, paintText)

            val slashX = periodX - (paintText.measureText("/") + 2 * density)
            canvas.drawText("/", slashX, y, paintText)

            // Prices are kept in minor units; integer division drops the fraction, so 12450 shows
            // as 124.
            val discountValue = "${if (priceValue.first != 0) priceValue.first / 100 else 0}$textUah"
            canvas.drawText(discountValue, slashX - 2 * density - paintText.measureText(discountValue), y, paintText)
            // The struck-out original price appears only in the second half of the discount
            // transition. Its factor goes from 0 to 1 as discountFraction goes from 0.5 to 1; for
            // example, 0.75 gives 0.5.
            if (discountFraction > 0.5f) {
                val fraction = (discountFraction - 0.5f) * 2
                val priceX = slashX - (paintText.measureText(discountValue) + 2 * density)
                paintText.color = ColorEvaluator.blend(fraction, primaryTextColor)
                val strikeText = "${if (priceValue.second != 0) priceValue.second / 100 else 0}"
                val strikeX = priceX - 4 * density
                canvas.drawText(strikeText, strikeX - paintText.measureText(strikeText), y, paintText)
                paintText.color = ColorEvaluator.blend(fraction, colorText)
                paintText.strokeWidth = density
                // Two parallel diagonals: the first is in the text colour, and the second, shifted
                // by 1 dp, is in the bottom background colour, so the strike looks cut into the
                // digits.
                canvas.drawLine(
                    strikeX - paintText.measureText(strikeText) + density,
                    y - textHeight - density,
                    strikeX - 2 * density,
                    y + density,
                    paintText
                )
                // Uses the base class's bottom colour; this is why the strike must be drawn after
                // the text.
                paintText.color = bottomColor
                canvas.drawLine(
                    strikeX - paintText.measureText(strikeText) + 2 * density,
                    y - textHeight - density,
                    strikeX - density,
                    y + density,
                    paintText
                )
            }
        }
    }

    /**
     * Draws the top card in layers: blister, notch clip, background, shine, features, sticker and
     * screens. The clip is then released, and the status text, date row and period progress line
     * follow. The paint is reset before super.drawTop runs.
     */
    override fun drawTop(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
        if (data is PosterData) {
            canvas.save()
            val density = resources.displayMetrics.density
            val packet = (data as PosterData).packet
            val timestamp = (data as PosterData).actualDate.value!!
            val suspend = (data as PosterData).suspend
            // The blister is strongest for a card that is selected but not focused. Its alpha is
            // min(1 − focus, selected) × 76.5; for example, focus 0.2 and selected 1 give 61.
            if (focusFraction < 1f) {
                if (selectedFraction > 0) {
                    val k = Math.min(1 - focusFraction, selectedFraction)
                    blister.alpha = (k * 76.5f).roundToInt()
                    blister.draw(canvas)
                }
            }
            // The card sits 6 dp lower when unfocused and moves up to 0 as focus reaches 1.
            val offset = 6 * density * (1 - focusFraction)
            rectF.set(
                left + 4 * density,
                top + offset,
                right - 4 * density,
                bottom + offset
            )
            matrixTransform.reset()
            // The 36 dp notch is centred horizontally and sits 4 dp below the card's shifted top.
            matrixTransform.postTranslate(width / 2 - 18 * density, offset + 4 * density)
            mPerfPath.transform(matrixTransform, path)
            // clipOutPath only exists from API 26; older versions use the DIFFERENCE region op
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutPath(path)
            } else {
                canvas.clipPath(path, Region.Op.DIFFERENCE)
            }
            // The discount fill fades in with the fraction. Without a discount and without a card
            // background, plain black is drawn so the area is never empty.
            if (discountFraction > 0) {
                paint.color = Color.argb(
                    (Color.alpha(colorDiscountBack) * discountFraction).toInt(),
                    Color.red(colorDiscountBack),
                    Color.green(colorDiscountBack),
                    Color.blue(colorDiscountBack)
                )
                canvas.drawRect(rectF, paint)
            } else {
                if (cardBack == null) {
                    paint.color = Color.BLACK
                    canvas.drawRect(rectF, paint)
                }
            }
            // The background fades out as the discount colour fades in: at fraction 0.5 its alpha
            // is 128.
            cardBack?.let {
                it.alpha = ((1 - discountFraction) * 255).roundToInt()
                val rect = Rect()
                rectF.roundOut(rect)
                it.bounds = rect
                it.draw(canvas)
            }
            canvas.save()
            canvas.clipRect(rectF)
            // The shine tilts from 9° unfocused to 16° focused around the view's centre, and stays
            // clipped to the card.
            canvas.rotate(9 + 7 * focusFraction, (width / 2).toFloat(), (height / 2).toFloat())
            gradient.bounds = Rect(left.roundToInt(), top.roundToInt(), right.roundToInt(), bottom.roundToInt())
            // The band's rectangle is grown by 200 px above and below, and moved right by 20 % of
            // the width and up by 100 px, so the rotated band still covers the card.
            val hack = gradient.bounds
            hack.inset(0, -200)
            hack.offset(((right - left) * 0.2f).roundToInt(), -100)
            gradient.draw(canvas)
            canvas.restore()

            // White text at 0.87 moves towards black as the discount fraction rises, so it stays
            // readable on the discount fill.
            val textColor = ColorEvaluator.blend(0.87f, Color.WHITE)
            val textColorWhiteBlack =
                ColorEvaluator.evaluate(discountFraction, textColor, Color.BLACK)
            paintText.color = textColorWhiteBlack
            paintTextLight.color = textColorWhiteBlack
            paintTextLight.textSize = 28 * density
            paintText.textSize = 14 * density
            // Counts of 100 or more are wider, so the side padding narrows from 8 dp to 6 dp.
            val side = if (packet.features.bundle.channels < 100) 8 * density else 6 * density
            val channelOffset = rectF.left + side

            val channels = packet.features.bundle.channels.toString()
            val channelsY = rectF.top + 32 * density
            canvas.drawText(channels, channelOffset, channelsY, paintTextLight)
            val textX = paintTextLight.measureText(channels) + 2 * density + channelOffset
            canvas.drawText(
                textChannels,
                textX,
                channelsY,
                paintText
            )
            val hd = "HD"
            val hdX = rectF.right - side - paintText.measureText(hd)
            canvas.drawText(hd, hdX, channelsY, paintText)
            paintTextLight.textSize = 24 * density
            val lightX = hdX - (paintTextLight.measureText(packet.features.bundle.hdChannels.toString()) + 2 * density)
            canvas.drawText(packet.features.bundle.hdChannels.toString(), lightX, channelsY, paintTextLight)
            // scale reveals the feature titles. It follows selection when screens are shown; it is
            // 0 while pocketOpen is set; and it is 1 when screens are hidden.
            val scale = if (showScreens) {
                if (pocketOpen) 0f
                else selectedFraction
            } else {
                1f
            }

            val catchUpY = channelsY + 12 * density
            val catchUpOffset = rectF.left + 8 * density
            val scaleSize = 20 * density
            with(drawableCatchUp) {
                alpha = (0.87f * 255).roundToInt()
                setBounds(
                    catchUpOffset.roundToInt(),
                    catchUpY.roundToInt(),
                    (catchUpOffset + scaleSize).roundToInt(),
                    (catchUpY + scaleSize).roundToInt()
                )
                draw(canvas)
            }

            paintText.textSize = 12 * density
            val catchUp = "${packet.features.catchUp} $textCatchUp"
            val catchUpTitlePlus = "$textCatchUpTitle - "
            // The "title - " prefix is measured at full width and scaled, then clipped to that
            // width. As scale grows it unrolls, and the value text after it shifts right by the
            // same amount.
            val catchUpTitlePlusShift = paintText.measureText(catchUpTitlePlus) * scale
            // At scale 0 the prefix is skipped entirely, and no save or clip is done.
            if (catchUpTitlePlusShift > 0) {
                canvas.save()
                rectFTemp.set(
                    catchUpOffset + scaleSize,
                    catchUpY,
                    catchUpOffset + scaleSize + catchUpTitlePlusShift + 2 * density,
                    catchUpY + scaleSize
                )
                canvas.clipRect(rectFTemp)
                canvas.drawText(
                    catchUpTitlePlus,
                    catchUpOffset + scaleSize + 2 * density,
                    catchUpY + (textHeight + scaleSize) / 2,
                    paintText
                )
                canvas.restore()
            }
            canvas.drawText(
                catchUp,
                catchUpOffset + scaleSize + 2 * density + catchUpTitlePlusShift,
                catchUpY + (textHeight + scaleSize) / 2,
                paintText
            )

            // The time-shift row moves down by 24 dp × scale; at scale 0 it shares the catch-up
            // row.
            val timeShiftY = (4 * density + scaleSize) * scale + catchUpY
            val timeShiftOffsetBase = rectF.left + 8 * density
            val timeShiftOffsetScale =
                rectF.right - 14 * density - scaleSize - paintText.measureText("${packet.features.timeShift} $textTimeShift") -
                        timeShiftOffsetBase
            // slides from the right end of the catch-up row to the start of its own row
            val timeShiftOffset = (1 - scale) * timeShiftOffsetScale + timeShiftOffsetBase
            with(drawableTimeShift) {
                alpha = (0.87f * 255).roundToInt()
                setBounds(
                    timeShiftOffset.roundToInt(),
                    timeShiftY.roundToInt(),
                    (timeShiftOffset + scaleSize).roundToInt(),
                    (timeShiftY + scaleSize).roundToInt()
                )
                draw(canvas)
            }
            val timeShift = "${packet.features.timeShift} $textTimeShift"
            val timeShiftTitlePlus = "$textTimeShiftTitle - "
            val timeShiftTitlePlusShift = paintText.measureText(timeShiftTitlePlus) * scale
            if (timeShiftTitlePlusShift > 0) {
                canvas.save()
                rectFTemp.set(
                    timeShiftOffset + scaleSize,
                    timeShiftY,
                    timeShiftOffset + scaleSize + timeShiftTitlePlusShift + 2 * density,
                    timeShiftY + scaleSize
                )
                canvas.clipRect(rectFTemp)
                canvas.drawText(
                    timeShiftTitlePlus,
                    timeShiftOffset + scaleSize + 2 * density,
                    timeShiftY + (textHeight + scaleSize) / 2,
                    paintText
                )
                canvas.restore()
            }
            canvas.drawText(
                timeShift,
                timeShiftOffset + scaleSize + 2 * density + timeShiftTitlePlusShift,
                timeShiftY + (textHeight + scaleSize) / 2,
                paintText
            )
            // The sticker is clipped to the card. It is 48 dp square, placed 36 dp below the
            // card's top, and moved right by k × 0.7 × 48 dp + 2 dp. k is 1 − discountFraction
            // only when the pocket is closed and the card is fully selected; otherwise k is 1,
            // which leaves 70 % of the sticker outside the clip.
            discount?.let {
                canvas.save()
                canvas.clipRect(rectF)
                val r = (48 * density).roundToInt()
                val b = (22 * density).roundToInt()
                discountSticker.setBounds(
                    (rectF.right - r + ((if (!pocketOpen && selectedFraction == 1f) 1f - discountFraction else 1f) * 0.7 * r + 2 * density)).roundToInt(),
                    (rectF.top + 36 * density).roundToInt(),
                    (rectF.right + ((if (!pocketOpen && selectedFraction == 1f) 1f - discountFraction else 1f) * 0.7 * r + 2 * density)).roundToInt(),
                    (rectF.top + r + 36 * density).roundToInt()
                )
                discountSticker.draw(canvas)
                discountGift.bounds = discountSticker.bounds
                // The gift is inset by (48 − 22) / 2 dp on each side, giving a 22 dp icon centred
                // on the sticker.
                discountGift.bounds.inset((r - b) / 2, (r - b) / 2)
                discountGift.draw(canvas)
                canvas.restore()
            }
            if (showScreens) {
                val screenY = timeShiftY + 26 * density
                // The screen icon's width is 70 % of the base class's w, and its height is 0.56 of
                // that width.
                val screenScale = w * 0.7f
                val screenH = 0.56f * screenScale

                val screenX = rectF.left + 8 * density
                // Back screens are drawn from the farthest inwards, each shifted 6 dp right and 2
                // dp down per index, so the front screen at index 0 covers them. With one screen
                // the loop does not run.
                for (i in packet.features.screens - 1 downTo 1) {
                    paint.color = -14606047
                    rectFTemp.set(
                        screenX + density * 6 * i,
                        screenY + 2 * density * i,
                        screenX + density * 6 * i + screenScale,
                        screenY + 2 * density * i + screenH
                    )
                    canvas.drawRoundRect(rectFTemp, 2 * density, 2 * density, paint)
                    paint.color = -13154481
                    rectFTemp.inset(density, density)
                    canvas.drawRoundRect(rectFTemp, 2 * density, 2 * density, paint)
                }
                paint.color = -14606047
                rectFTemp.set(
                    screenX, screenY,
                    screenX + screenScale, screenY + screenH
                )

                canvas.drawRoundRect(rectFTemp, 2 * density, 2 * density, paint)
                canvas.save()

                // A light overlay is clipped to the left 60 % of the front screen, and the
                // triangle path continues it past that edge as a slanted glare.
                paint.color = 150994943
                rectFTemp.set(
                    screenX,
                    screenY,
                    screenX + screenScale * 0.6f,
                    screenY + screenH
                )
                canvas.clipRect(rectFTemp)
                rectFTemp.set(screenX, screenY, screenX + screenScale, screenY + screenH)
                canvas.drawRoundRect(rectFTemp, 2 * density, 2 * density, paint)
                canvas.restore()

                matrixTransform.reset()
                matrixTransform.postTranslate(screenX + screenScale * 0.6f, screenY)
                mScreenPath.transform(matrixTransform, path)
                canvas.drawPath(path, paint)

                paintText.color = Color.argb(
                    (Color.alpha(Color.WHITE) * 0.87f).toInt(),
                    Color.red(Color.WHITE),
                    Color.green(Color.WHITE),
                    Color.blue(Color.WHITE)
                )
                paintTextLight.color = Color.argb(
                    (Color.alpha(Color.WHITE) * 0.87f).toInt(),
                    Color.red(Color.WHITE),
                    Color.green(Color.WHITE),
                    Color.blue(Color.WHITE)
                )
                paintText.textSize = 10 * density
                canvas.drawText(textScreenTitle, screenX + 8 * density, screenY + 16 * density, paintText)

                val screen = packet.features.screens.toString()
                canvas.drawText(
                    screen,
                    screenX + screenScale - 8 * density - paintTextLight.measureText(screen),
                    screenY + 26 * density,
                    paintTextLight
                )
            }
            // Releases the notch clip from the first save; the second save, made before the screen
            // overlay, was already restored after it.
            canvas.restore()

            // drawPocket's result sets how far above the bottom edge the status text sits.
            val offsetY = drawPocket(canvas)

            // Neutral status text fades from alpha 255 to 127 as the card becomes selected.
            when (textStateColorType) {
                1 -> paintText.color = colorAccent
                2 -> paintText.color = colorDiscount
                else -> {
                    paintText.color = colorText
                    paintText.alpha = (255 - (selectedFraction * 128).roundToInt())
                }
            }
            val stateY = bottom - offsetY
            canvas.drawText(
                textState,
                left + 12 * density,
                stateY - 4 * density,
                paintText
            )
            // The date row is hidden on a fully selected card unless the pocket is open, and it is
            // never shown without a positive timestamp.
            if ((pocketOpen || selectedFraction < 1f) && timestamp > 0) {
                paintTextLight.color = paintText.color
                paintTextLight.alpha = paintText.alpha
                // The row is laid out right-aligned from the right edge: the date text, then the
                // day in the light font, then the label.
                val y = hPocket + stateY - 12 * density
                val stateUntilDateOffset =
                    right - 12 * density - paintText.measureText(textStateUntilDate)
                canvas.drawText(
                    textStateUntilDate,
                    stateUntilDateOffset,
                    y,
                    paintText
                )
                val stateUntilDayOffset =
                    stateUntilDateOffset - (paintTextLight.measureText(textStateUntilDay) + 2 * density)
                canvas.drawText(
                    textStateUntilDay,
                    stateUntilDayOffset,
                    y,
                    paintTextLight
                )
                canvas.drawText(
                    textStateUntil,
                    stateUntilDayOffset - (paintText.measureText(textStateUntil) + 2 * density),
                    y,
                    paintText
                )
            }
            // The period line has three forms: a faint full line when no days are bought, dashes
            // in the main colour for next days only, and accent dashes with elapsed progress for
            // current days, possibly followed by next days.
            paint.strokeWidth = density * 2
            if (packet.currentDays == 0 && packet.nextDays == 0) {
                paint.color = colorMain
                paint.alpha = 38
                canvas.drawLine(
                    left + 2 * density,
                    bottom - 3 * density,
                    right - 2 * density,
                    bottom - 3 * density,
                    paint
                )

            } else if (packet.currentDays == 0) {
                paint.color = colorMain
                paint.alpha = 178
                // One dash per day, or per week in WEEK mode, with 1 dp gaps and no dash narrower
                // than 1 dp. For example, at density 1 a 300 px line with 28 next days in WEEK
                // mode gives 4 dashes of (300 − 3) / 4 = 74.25 px.
                var count = packet.nextDays / if (durationUnit == DurationUnit.WEEK) 7 else 1
                val strokeW = (right - left - 4 * density - (count - 1) * density) / count
                paint.pathEffect = DashPathEffect(
                    floatArrayOf(if (strokeW < density) density else strokeW, density),
                    0f
                )
                canvas.drawLine(
                    left + 2 * density,
                    bottom - 3 * density,
                    right - 2 * density,
                    bottom - 3 * density,
                    paint
                )

            } else {
                if (packet.nextDays == 0) {
                    paint.color = colorAccent
                    paint.alpha = 255
                    val lineW = right - left - 4 * density
                    var count = packet.currentDays / if (durationUnit == DurationUnit.WEEK) 7 else 1
                    val strokeW = (lineW - (count - 1) * density) / count
                    paint.pathEffect = DashPathEffect(
                        floatArrayOf(if (strokeW < density) density else strokeW, density),
                        0f
                    )
                    // The elapsed part of the period is d − (timestamp − now) seconds. For
                    // example, 30 days with 15 left puts progressX at the middle of the line.
                    // While suspended, "now" is frozen at the suspend date, so the marker stops.
                    val d = packet.currentDays * 24 * 60 * 60
                    val current =
                        if (suspend.suspended.value == true) suspend.suspendDate else (System.currentTimeMillis() / 1000).toInt()
                    val progressX = (d - (timestamp - current)).toFloat() / d * lineW + (left + 2 * density)

                    canvas.drawLine(
                        progressX,
                        bottom - 3 * density,
                        right - 2 * density,
                        bottom - 3 * density,
                        paint
                    )
                    // The elapsed part left of the marker is drawn dim; the remaining part to the
                    // right is drawn at full alpha.
                    paint.alpha = 76
                    canvas.drawLine(
                        left + 2 * density,
                        bottom - 3 * density,
                        progressX,
                        bottom - 3 * density,
                        paint
                    )

                } else {
                    var count = 0
                    val currentW = right - left - 2 * density * 4
                    // The line is split by the share of days: for example, 30 current and 30 next
                    // days on 296 px give 148 px each. The next segment starts 2 dp after the
                    // current one ends.
                    val progress = packet.currentDays.toFloat() / (packet.currentDays + packet.nextDays) * currentW
                    val rest = currentW - progress

                    paint.color = colorAccent
                    paint.alpha = 255
                    count = packet.currentDays / if (durationUnit == DurationUnit.WEEK) 7 else 1
                    val strokeW = (progress - (count - 1) * density) / count
                    paint.pathEffect = DashPathEffect(
                        floatArrayOf(if (strokeW < density) density else strokeW, density),
                        0f
                    )
                    val d = packet.currentDays * 24 * 60 * 60
                    val current =
                        if (suspend.suspended.value == true) suspend.suspendDate else (System.currentTimeMillis() / 1000).toInt()
                    val progressX = (d - (timestamp - current)).toFloat() / d * progress + (left + 2 * density)

                    canvas.drawLine(
                        progressX,
                        bottom - 3 * density,
                        left + 2 * density + progress,
                        bottom - 3 * density,
                        paint
                    )
                    paint.alpha = 76
                    canvas.drawLine(
                        left + 2 * density,
                        bottom - 3 * density,
                        progressX,
                        bottom - 3 * density,
                        paint
                    )

                    paint.color = colorMain
                    paint.alpha = 178
                    count = packet.nextDays / if (durationUnit == DurationUnit.WEEK) 7 else 1
                    val strokeW2 =
                        (rest - (count - 1) * density) / count
                    paint.pathEffect = DashPathEffect(
                        floatArrayOf(if (strokeW2 < density) density else strokeW2, density),
                        0f
                    )
                    canvas.drawLine(
                        left + 4 * density + progress,
                        bottom - 3 * density,
                        left + 4 * density + progress + rest,
                        bottom - 3 * density,
                        paint
                    )
                }

            }
            // The paint is shared with the base class, so the dash effect and the stroke width
            // must not leak into later drawing.
            paint.pathEffect = null
            paint.strokeWidth = 0f

        }
        super.drawTop(canvas, left, top, right, bottom)
    }

    /**
     * Rebuilds the card outline. The top corners sit 16 dp + radius × (1 − focus) down. The sides
     * run to hTop, and when the card is selected they extend to hTop + selected × hBottom with
     * rounded bottom corners.
     */
    override fun updateBackgroundPath() {
        val density = resources.displayMetrics.density
        val offsetY1 = selectedFraction * hBottom + hTop
        val offsetX1 = 4 * density
        val offsetX2 = width - offsetX1
        val radius = radius
        val offset = 16 * density + radius * (1 - focusFraction)
        backgroundPath.reset()
        rectF.set(
            offsetX1,
            offset,
            radius * 2 + offsetX1,
            radius * 2 + offset
        )
        backgroundPath.arcTo(rectF, 180f, 90f, true)

        rectF.set(
            offsetX2 - radius * 2,
            offset,
            offsetX2,
            radius * 2 + offset
        )
        backgroundPath.arcTo(rectF, 270f, 90f, false)
        backgroundPath.lineTo(offsetX2, hTop.toFloat())

        if (selectedFraction > 0) {
            // When the extension is shorter than the radius, the bottom arcs shrink to fit it. For
            // example, a 6 px extension with a 12 px radius gives 6 px corners instead of arcs
            // that overshoot above hTop.
            if (offsetY1 - hTop > radius) {
                backgroundPath.lineTo(offsetX2, offsetY1 - radius)

                rectF.set(
                    offsetX2 - radius * 2,
                    offsetY1 - radius * 2,
                    offsetX2,
                    offsetY1
                )
                backgroundPath.arcTo(rectF, 0f, 90f, false)

                rectF.set(
                    offsetX1,
                    offsetY1 - radius * 2,
                    radius * 2 + offsetX1,
                    offsetY1
                )
                backgroundPath.arcTo(rectF, 90f, 90f, false)
                backgroundPath.lineTo(offsetX1, offsetY1 - radius)

            } else {
                val arcSize = (offsetY1 - hTop) * 2
                val arcTop = offsetY1 - arcSize
                rectF.set(
                    offsetX2 - arcSize,
                    arcTop,
                    offsetX2,
                    offsetY1
                )
                backgroundPath.arcTo(rectF, 0f, 90f, false)

                rectF.set(
                    offsetX1,
                    arcTop,
                    arcSize + offsetX1,
                    offsetY1
                )
                backgroundPath.arcTo(rectF, 90f, 90f, false)
            }
        }

        // With nothing selected this closes straight across at hTop, giving a square bottom.
        backgroundPath.lineTo(offsetX1, hTop.toFloat())
        backgroundPath.close()
    }

    /**
     * Restores the observers that onDetachedFromWindow removed, for the data bound at that point.
     */
    override fun onAttachedToWindow() {
        if (data is PosterData) {
            val localData = data as PosterData
            localData.duration.observeForever(durationObserver)
            localData.packet.state.observeForever(stateObserver)
            localData.suspend.suspended.observeForever(suspendObserver)
        }
        super.onAttachedToWindow()
    }

    /**
     * Rebinds the card to new data. The order matters: pending image loads and observers of the
     * old data are dropped first, so that nothing from the old package writes into this view
     * afterwards.
     */
    override fun onDataUpdated(from: Any, to: Any) {
        scope.coroutineContext.cancelChildren()
        cardBackTarget?.let { Glide.with(App.INSTANCE.applicationContext).clear(it) }
        cardBackTarget = null
        if (from is PosterData) {
            from.duration.removeObserver(durationObserver)
            from.packet.state.removeObserver(stateObserver)
            from.suspend.suspended.removeObserver(suspendObserver)
        }

        // For non-PosterData, observers stay off and the previous background and texts remain.
        if (to !is PosterData) return

        durationUnit = to.durationUnit

        textPeriodLen = resources.getString(if (durationUnit == DurationUnit.WEEK) R.string.services_card_period_len_week else R.string.services_card_period_len)

        // hasDiscount requires at least one price that carries a discount; the first such price is
        // used.
        discount = if (to.packet.hasDiscount) {
            val sp = to.packet.prices.firstOrNull { it.discount != null }!!.discount!!
            Discount(sp.price, sp.days)
        } else {
            null
        }

        // A per-card setting for this bundle id overrides the global showScreens setting.
        showScreens = AppConfig.values.services.cards[to.packet.features.bundle.id]?.showScreens
            ?: AppConfig.values.services.showScreens

        // duration.value must be non-null at bind time.
        priceAnimator.cancel()
        periodValue = to.duration.value!!
        to.duration.observeForever(durationObserver)
        // Partner packages skip this step, so their priceValue and discount fraction keep what the
        // previous bind left. Otherwise the three cases match observeDuration's end states without
        // animating.
        if (to.packet.partner == null) {
            val position = to.durations.indexOf(periodValue)
            if (position < 0 || position >= to.packet.prices.size) {
                setDiscountFraction(0f)
                priceValue = if (to.packet.prices.isNotEmpty()) Pair(
                    to.packet.prices[0].price,
                    0
                ) else Pair(0, 0)
            } else if (discount != null && discount!!.days == periodValue) {
                setDiscountFraction(1f)
                priceValue = Pair(discount!!.price, to.packet.prices[position].price)
            } else {
                setDiscountFraction(0f)
                priceValue = Pair(to.packet.prices[position].price, 0)
            }
        }
        // The channel label takes the plural form that matches the channel count.
        textChannels = getStringByNumber(to.packet.features.bundle.channels, 1)
        textCatchUp = context.resources.getString(R.string.short_day)

        // The state is set before the observers are added; the observers can then call it again
        // right away if the LiveData already holds values.
        setStateText(
            to.packet.state.value!!, to.suspend.suspended.value, periodValue
        )
        to.packet.state.observeForever(stateObserver)
        to.suspend.suspended.observeForever(suspendObserver)
        setDate(
            to.packet.state.value!!, to.actualDate.value!!, to.suspend
        )

        // Background priority: a configured card entry first, then a partner image, then the
        // built-in background code. The return leaves onDataUpdated, so the fallbacks run only
        // when no card entry exists.
        AppConfig.values.services.cards[to.packet.features.bundle.id]?.let {
            if (it.image.bitmap == null) {
                setCardBack(ColorDrawable(it.color))
                // A colour placeholder is shown while Glide loads. CardBackTarget then caches the
                // bitmap in the config entry, so the next bind takes the else branch.
                cardBackTarget = Glide.with(App.INSTANCE.applicationContext)
                    .asBitmap()
                    .load(it.image.url)
                    .into(CardBackTarget(it, this))
            } else {
                setCardBack(
                    BitmapDrawable(
                        resources,
                        it.image.bitmap
                    )
                )
            }
            return
        } ?: kotlin.run {
            // A partner colour of 0 falls back to the theme accent, both for the placeholder and
            // when the load is cleared.
            to.packet.partner?.let {
                val partnerColor = it.color
                setCardBack(ColorDrawable(if (partnerColor != 0) partnerColor else colorAccent))
                cardBackTarget = Glide.with(App.INSTANCE.applicationContext)
                    .asBitmap()
                    .load("https://static.tvservice.example/tv/partner_packets/${to.packet.partner!!.id}/android.png")
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            if (!resource.isRecycled) {
                                setCardBack(
                                    BitmapDrawable(
                                        resources,
                                        resource.copy(Bitmap.Config.ARGB_8888, false)
                                    )
                                )
                                invalidate()
                            }
                        }

                        // A zero colour value falls back to the theme accent.
                        override fun onLoadCleared(placeholder: Drawable?) {
                            setCardBack(
                                ColorDrawable(
                                    if (partnerColor != 0) partnerColor else TypedValue().also {
                                        context.theme.resolveAttribute(R.attr.colorAccent, it, true)
                                    }.data
                                )
                            )
                            invalidate()
                        }
                    })
            } ?: kotlin.run {
                // Codes 1 to 3 select built-in drawables, with 3 also covering any other value in
                // that range. Code 0 uses the package colour, or the theme accent when it is null.
                when (to.packet.background) {
                    in 1..3 ->
                        setCardBack(
                            getDrawable(
                                context,
                                when (to.packet.background) {
                                    1 -> R.drawable.s1
                                    2 -> R.drawable.s2
                                    else -> R.drawable.s3
                                }
                            )
                        )
                    0 -> {
                        setCardBack(
                            ColorDrawable(
                                to.packet.color ?: TypedValue().also {
                                    context.theme.resolveAttribute(R.attr.colorAccent, it, true)
                                }.data
                            )
                        )
                    }
                    else -> {
                        TODO("GET FROM URL $to")
                    }
                }
            }
        }
    }

    /**
     * Removes the three observers so LiveData no longer holds this view after it leaves the
     * window; onAttachedToWindow adds them again.
     */
    override fun onDetachedFromWindow() {
        if (data is PosterData) {
            val localData = data as PosterData
            localData.duration.removeObserver(durationObserver)
            localData.packet.state.removeObserver(stateObserver)
            localData.suspend.suspended.removeObserver(suspendObserver)
        }
        super.onDetachedFromWindow()
    }

    /**
     * Discount compares by value, on price and days together. This allows code holding two
     * Discount objects to tell whether they describe the same offer.
     */
    class Discount(val price: Int, val days: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Discount) return false

            if (price != other.price) return false
            if (days != other.days) return false

            return true
        }

        /**
         * The usual 31-based combination: for example, price 9900 and days 30 give 31 × 9900 + 30
         * = 306930.
         */
        override fun hashCode(): Int {
            var result = price
            result = 31 * result + days
            return result
        }

        override fun toString(): String {
            return "Discount(price=$price, days=$days)"
        }
    }
}
