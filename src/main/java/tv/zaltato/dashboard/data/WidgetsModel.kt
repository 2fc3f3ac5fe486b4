/*
 * Holds the dashboard's weather and watch-history state as flows for the UI. loadWidgetsData
 * fetches the current weather and, only if that succeeds, the daily forecast. updateWidgets then
 * merges them into one list of forecast items followed by a single current-weather item and sets
 * the location name. Failed requests become text messages on errorFlow instead of exceptions.
 * cityId is read from shared preferences at construction; when positive, it is sent with each
 * request along with the device language.
 */
package tv.zaltato.dashboard.data

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import network.ErrorResult
import network.FailureResult
import network.NetworkResult
import network.SuccessResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Intent
import androidx.lifecycle.viewModelScope
import tv.zaltato.android.util.AppState
import network.NetworkManager
import okhttp3.Request
import dashboarddata.DailyWeather
import dashboarddata.WeatherResponse
import weather.CurrentWeatherItem
import weather.DailyWeatherItem
import weather.TemperatureRange
import weather.WeatherCondition
import weather.WindInfo
import java.util.Locale

class WidgetsModel(context: Context, private val networkManager: NetworkManager): ViewModel() {

    protected val prefs = context.getSharedPreferences("dashboard", Context.MODE_PRIVATE)

    /**
     * There is no replay and one extra buffer slot with DROP_OLDEST, so tryEmit never fails. A
     * message sent while nothing collects is lost, and a slow collector gets only the newest
     * pending one.
     */
    protected val errorChannel = MutableSharedFlow<String>(0, 1, BufferOverflow.DROP_OLDEST)
    val errorFlow = errorChannel.asSharedFlow()

    private val locationName = MutableStateFlow("")
    val locationNameFlow = locationName.asStateFlow()

    /**
     * This value is replaced in init. Any value of 0 or below means requests carry no city
     * parameter.
     */
    var cityId = 0

    private val widgets = MutableStateFlow<List<Any>>(emptyList())
    val widgetsFlow = widgets.asStateFlow()

    private val forecast = MutableStateFlow<List<Any>>(emptyList())
    val forecastFlow = forecast.asStateFlow()

    val dailyData = MutableStateFlow<List<Any>>(emptyList())
    val dailyDataFlow = dailyData.asStateFlow()

    private var currentWeather: Job? = null

    private var forecastState: Job? = null

    var loading = false

    /** The widgets' items (the forecast, then the weather now). */
    val widgetItems get() = widgetsFlow

    /** The backdrop's pictures; no file of the tree gives their source, so none are set. */
    val trailers = MutableStateFlow<List<String>>(emptyList())

    /** Each channel the main player switches to (its id). */
    val watchedEvent = AppState.activeChannelId.filter { it > 0 }

    /** The channels watched, the latest first (at most 10), from the main list. */
    val mainHistory = watchedEvent.scan(emptyList<Int>()) { ids, id -> (listOf(id) + (ids - id)).take(10) }
        .combine(AppState.channels) { ids, channels -> ids.mapNotNull { id -> channels.find { it.channel.id == id } } }

    /** Requests of an activity that asks for the PIN; nothing in the tree sends one. */
    val pinRequestParam = MutableSharedFlow<Intent>(0, 1, BufferOverflow.DROP_OLDEST)

    /** Loads the weather now and the forecast into [widgetItems]; a load under way is left to finish. */
    fun loadWidgetsData() {
        // The flag is set before launching and cleared at the coroutine's end, so calls made while
        // a load runs return at once.
        if (loading) return
        loading = true
        // The two requests run one after the other on viewModelScope.
        currentWeather = viewModelScope.launch {
            val weather = fetchWeather()
            // A failed weather request skips the forecast and leaves the previous widgets as they
            // were. A failed forecast still publishes the current item alone.
            if (weather != null) updateWidgets(weather, fetchForecast())
            loading = false
        }
    }

    private suspend fun fetchWeather(): WeatherResponse? {
        val builder = Uri.parse("https://api.example/weather/current").buildUpon()
        // With cityId 42 the query carries city_id=42 and lang. With -1, it carries only lang.
        if (cityId > 0) builder.appendQueryParameter("city_id", cityId.toString())
        val url = builder.appendQueryParameter("lang", Locale.getDefault().language).build().toString()
        val call = networkManager.client.newCall(Request.Builder().url(url).build())
        // The request runs on the IO dispatcher, and the result is handled back in the caller's
        // context.
        return when (val result = withContext(Dispatchers.IO) { networkManager.execute<WeatherResponse>(call) }) {
            is ErrorResult -> null.also { errorChannel.tryEmit("Error get weather ${result.code}: ${result.error}") }
            is FailureResult -> null.also { errorChannel.tryEmit("Error get weather: ${result.error}") }
            is SuccessResult -> result.data
        }
    }

    init {
        // If the key is absent, -1 is stored so it exists from then on. Either way cityId is -1
        // unless some other value was written under that key.
        cityId = if (prefs.contains("weather_city_id")) {
            prefs.getInt("weather_city_id", -1)
        } else {
            prefs.getInt("weather_city_id", -1).also {
                prefs.edit().putInt("weather_city_id", it).apply()
            }
        }
    }

    // Forecast items come first, followed by the current weather item
    protected fun updateWidgets(weather: WeatherResponse, json: List<DailyWeather>?) {
        // The location name is updated even when the forecast is missing.
        locationName.value = "${weather.location.city}, ${weather.location.country}"

        val current = createWidgetsList(weather)

        // Seven forecast days give eight items, with the current weather last. A null forecast
        // gives a list with only the current item.
        widgets.value = (json?.map { day ->
            DailyWeatherItem(
                day.date.toInt(),
                TemperatureRange(day.temp.day, day.temp.min, day.temp.max, day.temp.evening, day.temp.night, day.temp.morning),
                day.humidity,
                day.pressure,
                WeatherCondition(day.condition.id, day.condition.description.replaceFirstChar { it.titlecase() }, day.condition.icon),
                WindInfo(day.wind.gust, day.wind.speed, day.wind.degree)
            )
        } ?: emptyList()) + current
    }

    /**
     * The single item is wrapped in a list so it can be appended to the forecast items.
     */
    private fun createWidgetsList(weather: WeatherResponse): List<Any> {
        val main = weather.main
        val condition = weather.condition
        return listOf(
            CurrentWeatherItem(
                main.temp,
                main.feelsLike,
                weather.details.title,
                weather.wind.speed,
                weather.wind.degree,
                weather.sun.sunrise,
                weather.sun.sunset,
                weather.details.items,
                WeatherCondition(condition.id, condition.description.replaceFirstChar { it.titlecase() }, condition.icon),
                main.humidity,
                main.pressure
            )
        )
    }

    // Loads the daily forecast; errors are reported through errorChannel and yield null
    protected suspend fun fetchForecast(): List<DailyWeather>? {
        val builder = Uri.parse("https://api.example/weather/forecast").buildUpon()
        if (cityId > 0) {
            builder.appendQueryParameter("city_id", cityId.toString())
        }
        builder.appendQueryParameter("lang", Locale.getDefault().language)
        val url = builder.build().toString()

        // The call runs in its own IO coroutine and its result is awaited through a deferred. This
        // lets the caller's cancellation reach the catch below.
        val response = CompletableDeferred<NetworkResult<List<DailyWeather>>>()
        val client = networkManager.client
        val call = client.newCall(Request.Builder().url(url).build())
        CoroutineScope(Dispatchers.IO).launch {
            response.complete(networkManager.execute(call))
        }
        val result = try {
            response.await()
        } catch (e: Exception) {
            // Only cancellation cancels the HTTP call. Every exception is rethrown, so the
            // caller's cancellation still propagates.
            if (e is CancellationException) {
                call.cancel()
            }
            throw e
        }
        // Results are mapped as in fetchWeather, with a forecast-specific error message.
        return when (result) {
            is ErrorResult -> {
                errorChannel.tryEmit("Error get weather forecast ${result.code}: ${result.error}")
                null
            }
            is FailureResult -> {
                errorChannel.tryEmit("Error get weather forecast: ${result.error}")
                null
            }
            is SuccessResult -> result.data
        }
    }

}
