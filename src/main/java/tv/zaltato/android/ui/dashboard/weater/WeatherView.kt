/*
 * Shows a dashboard weather card with temperature, feels-like and description text, three layered
 * images downloaded on the IO dispatcher, and a background whose colours follow the current minute
 * of the day relative to sunrise and sunset. Assigning `weather` turns the sunrise and sunset
 * timestamps into minutes of the day and refreshes the card once it is inflated. `bindViews`
 * captures the views, fills them, fades the card in and starts the animator. `updateData` cancels
 * earlier loads, sets the text at once, and after the images arrive calls `setWeather` with the
 * current minute. Detaching stops the animator and cancels any pending load.
 */
package tv.zaltato.android.ui.dashboard.weater

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color.parseColor
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import background.Background
import androidx.core.graphics.ColorUtils
import dashboard.DashboardCardView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.R
import weather.Weather
import java.nio.ByteBuffer
import java.util.Calendar

class WeatherView(context: Context, attrs: AttributeSet?) : DashboardCardView(context, attrs) {

    var weather: Weather? = null
        set(value) {
            field = value
            value?.sun?.let { sun ->
                val calendar = Calendar.getInstance()
                // Timestamps are in seconds, so they are scaled to milliseconds and read in the
                // device's local time zone; a sunrise at 06:15 gives 6 * 60 + 15 = 375.
                calendar.timeInMillis = sun.sunrise * 1000L
                sunriseMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
                calendar.timeInMillis = sun.sunset * 1000L
                sunsetMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
            }
            // Before `bindViews` runs the lateinit views do not exist, so the refresh waits until
            // then.
            if (isInflated) {
                updateData()
            }
        }
    private lateinit var root: View
    private lateinit var imageMoon: ImageView
    private lateinit var icon_2: ImageView
    private lateinit var icon_3: ImageView
    private lateinit var tempText: TextView
    private lateinit var feelText: TextView
    private lateinit var description: TextView
    var transitionFraction = 0f

    private var sunriseMinute = 0
    private var sunsetMinute = 0

    /**
     * `Job` lets `cancelChildren` stop pending loads while the scope stays usable for later
     * launches.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    // runs over the minutes of one day
    @SuppressLint("SetTextI18n")
    private val animator = ValueAnimator.ofInt(ZERO, 1440).apply {
        addUpdateListener { }
        interpolator = LinearInterpolator()
        // One pass over the 1440 minutes takes 30 seconds and restarts forever, from `bindViews`
        // until the view is detached.
        duration = 30000L
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.RESTART
    }

    override fun getLayoutId(): Int = R.layout.dashboard_weather

    override fun bindViews(view: View) {
        root = view
        imageMoon = view.findViewById(R.id.weatherIcon_moon)
        icon_2 = view.findViewById(R.id.weatherIcon_2)
        icon_3 = view.findViewById(R.id.weatherIcon_3)
        tempText = view.findViewById(R.id.weatherTemp)
        feelText = view.findViewById(R.id.weatherFeel)
        description = view.findViewById(R.id.weatherDesc)
        // Fills the card before the fade-in so it never appears empty.
        updateData()
        view.alpha = 0f
        view.animate().alpha(1f).start()
        animator.start()
    }

    fun updateData() {
        // Stops any earlier download, so an older result cannot overwrite images for a newer
        // weather value.
        scope.coroutineContext.cancelChildren()
        weather?.let { w ->
            scope.launch {
                val drawables: Array<Drawable?>? = withContext(Dispatchers.IO) {
                    try {
                        // Order fixes the indices used below: 0 is the moon image, 1 is the city
                        // layer and 2 is the weather icon.
                        arrayOf(w.moon.image, "https://static.tv-provider.example/tv/weather/layer/day/city.webp", w.icon).map { url ->
                            App.getHttpClient().newCall(Request.Builder().url(url).build()).execute().use { okhttpResponse ->
                                if (okhttpResponse.isSuccessful) {
                                    // From API 28, `ImageDecoder` can return an
                                    // `AnimatedImageDrawable` for animated images. Older versions
                                    // decode a plain bitmap from the stream.
                                    if (SDK_INT >= Build.VERSION_CODES.P) {
                                        okhttpResponse.body?.bytes()?.let {
                                            with(ByteBuffer.wrap(it)) {
                                                ImageDecoder.decodeDrawable(ImageDecoder.createSource(this)).apply {
                                                    clear()
                                                }
                                            }
                                        }
                                    } else {
                                        okhttpResponse.body?.byteStream()?.let {
                                            BitmapDrawable.createFromStream(it, "").apply {
                                                it.close()
                                            }
                                        }
                                    }
                                } else null
                            }
                        }.toTypedArray()
                    } catch (e: Exception) {
                        null
                    }
                }
                drawables?.let {
                    imageMoon.setImageDrawable(drawables[0])
                    if (drawables.size > 2) {
                        icon_2.setImageDrawable(drawables[2])
                        icon_3.setImageDrawable(drawables[1])
                    } else {
                        icon_2.setImageDrawable(drawables[1])
                        icon_3.setImageDrawable(null)
                    }
                    if (SDK_INT >= Build.VERSION_CODES.P) {
                        // Animated drawables stay on their first frame until started.
                        drawables.filterIsInstance<AnimatedImageDrawable>().forEach { it.start() }
                    }
                    weather?.textColor?.let {
                        tempText.setTextColor(it)
                        feelText.setTextColor(it)
                        description.setTextColor(it)
                    }

                    Calendar.getInstance().let { now ->
                        setWeather(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE))
                    }
                }
            }
        }
        // `String.format` follows the default locale, so a comma decimal separator is replaced,
        // giving "21.5 ℃" instead of "21,5 ℃".
        tempText.text = weather?.let { w ->
            String.format("%.1f ℃", w.temperature).replace(",", ".")
        } ?: "-.- ℃"

        feelText.text = weather?.let { w ->
            String.format("feels like %.1f ℃", w.feelsLike).replace(",", ".")
        } ?: "feels like -.- ℃"

        description.text = weather?.description ?: ""
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
        // Cancels loads still running so they do not touch views after detach.
        scope.coroutineContext.cancelChildren()
    }

    fun setWeather(minute: Int) {
        // Returns when the view height equals the moon image height, for example both zero before
        // layout, or while sunrise or sunset is still 0 because no `sun` data has arrived.
        if (height - imageMoon.height == 0 || sunriseMinute <= ZERO || sunsetMinute <= ZERO) {
            return
        }
        val nightColor = parseColor("#000209")
        val color: Int
        var sunRadius = 0f
        // The lit window runs from 30 minutes before sunrise until 30 minutes after sunset.
        // Outside it, both colours are the night colour and the moon is fully shown.
        val color2 = if (sunriseMinute - 30 <= minute && sunsetMinute + 30 > minute) {
            color = when {
                // Sky colour blends toward night over 90 minutes at each end. With sunrise 360,
                // minute 380 gives (420 - 380) / 90 ≈ 0.44 night.
                minute < sunriseMinute + 60 -> ColorUtils.blendARGB(parseColor("#3f85dd"), nightColor, (sunriseMinute + 60 - minute) / 90f)
                minute > sunsetMinute - 60 -> ColorUtils.blendARGB(parseColor("#3f85dd"), nightColor, (minute - (sunsetMinute - 60)) / 90f)
                else -> parseColor("#3f85dd")
            }

            val sunColor = parseColor("#d46e23")

            val horizonColor = when {
                minute < sunriseMinute -> {
                    imageMoon.alpha = (sunriseMinute - minute) / 30f
                    ColorUtils.blendARGB(sunColor, color, imageMoon.alpha)
                }
                minute < sunriseMinute + 60 -> {
                    // Horizon colour moves from the sun colour back to the sky colour during the
                    // first hour. At minute 380 with sunrise 360, the fraction is 20 / 60 ≈ 0.33.
                    ColorUtils.blendARGB(sunColor, color, (minute - sunriseMinute) / 60f)
                }
                minute > sunsetMinute -> {
                    imageMoon.alpha = (minute - sunsetMinute) / 30f
                    ColorUtils.blendARGB(sunColor, color, imageMoon.alpha)
                }
                minute > sunsetMinute - 60 -> {
                    ColorUtils.blendARGB(sunColor, color, (sunsetMinute - minute) / 60f)
                }
                else -> color
            }

            // This hides the moon between sunrise and sunset and keeps its fade outside them.
            if (minute < sunsetMinute && sunriseMinute + 1 <= minute) {
                imageMoon.alpha = 0f
                // The radius grows from 0 at sunrise to 1 at minute 720 (12:00) and shrinks back
                // to 0 at sunset. With sunrise 360, minute 380 gives 20 / 360 ≈ 0.056.
                sunRadius = if (minute < 720) {
                    (minute - sunriseMinute).toFloat() / (720 - sunriseMinute).toFloat()
                } else {
                    (sunsetMinute - minute).toFloat() / (sunsetMinute - 720).toFloat()
                }
            } else {
                // In the twilight half hours the moon fades with distance from sunrise or sunset.
                // With sunset 1200, minute 1215 gives alpha 0.5.
                imageMoon.alpha = if (minute < sunriseMinute + 1) (sunriseMinute - minute) / 30f else (minute - sunsetMinute) / 30f
            }
            horizonColor
        } else {
            color = nightColor
            imageMoon.alpha = 1f
            color
        }

        root.background = Background(color, color2, 0.5f, sunRadius)
        // A root that is still transparent but attached is measured and then faded in.
        if (root.alpha == 0f && root.isAttachedToWindow) {
            root.measure(0, 0)
            root.animate().alpha(1f).start()
        }
    }

    companion object {
        /**
         * Used both as the animator's start value and as the "not set yet" limit for sunrise and
         * sunset minutes.
         */
        const val ZERO = 0
    }
}
