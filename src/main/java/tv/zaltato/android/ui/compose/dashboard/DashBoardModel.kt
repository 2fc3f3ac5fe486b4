/*
 * Backs a dashboard screen. It loads a content catalog from one of two sources, fills news, bank
 * and weather widgets from one JSON endpoint that is cached until its nextUpdate time, fetches
 * forecasts on demand, and drives the collapse fraction of a catalog panel. State is exposed as
 * StateFlows, and failures are reported as text through the message channel instead of being
 * thrown. Both catalog loaders share getCatalogJob, so starting one load cancels the load already
 * running. The weather city id is kept in preferences and is added as city_id to the dashboard,
 * current-weather and forecast requests whenever it is not negative.
 */
package tv.zaltato.android.ui.compose.dashboard

import android.animation.ValueAnimator
import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import appcore.AppConfig
import content.CatalogItem
import content.CatalogSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import meteo.ForecastDay
import meteo.WeatherNow
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import remote.ApiClient
import remote.ApiResult
import remote.CategoryNames
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.internal.EpgItem
import tv.zaltato.android.internal.Playlist
import tv.zaltato.android.ui.catchUp2.classes.CatalogDataItem
import widgets.BankEntry
import widgets.NewsItem

@Keep
class DashBoardModel(val message: Channel<String>) : ViewModel() {

    val ready = MutableStateFlow(false)

    /**
     * The catalog load currently running. getZaltato and getMegogo cancel it before they launch,
     * so only the most recent selection writes to catalog.
     */
    private var getCatalogJob: Job? = null
    /**
     * A negative value means no city has been chosen, and the city_id query parameter is then left
     * off the request URLs.
     */
    private var weatherCity = AppConfig.preferences.getInt("weather_city_id", -1)

    /**
     * Holds the last dashboard response that parsed successfully. A failed fetch leaves the
     * earlier object here.
     */
    private var zaltatoJson: JSONObject? = null

    private fun getZaltatoData(): JSONObject? {
        // nextUpdate is compared in epoch seconds. For example, nextUpdate 1000 at now 999 returns
        // the cached object. With no cache the left side is 0, which is never greater than the
        // current time, so a fetch happens.
        if ((zaltatoJson?.getInt("nextUpdate") ?: 0) > System.currentTimeMillis() / 1000) return zaltatoJson
        return try {
            val client = App.getHttpClient()
            val req = Request.Builder().apply {
                url("https://get.streamhost.example/dashboard${if (weatherCity < 0) "" else "?city_id=$weatherCity"}")
            }.build()
            val resp = client.newCall(req)
            // execute blocks the calling thread, so this must run off the main thread. getWidgets
            // calls it inside Dispatchers.IO.
            val response = resp.execute()
            if (response.isSuccessful) {
                val data = response.body?.string()
                if (data == null || data.isEmpty()) {
                    message.trySend("Body WidgetsData is NULL or EMPTY")
                    null
                } else {
                    // The cache is replaced only when the text parses. Malformed JSON throws, and
                    // the catch below turns that into a message and a null result.
                    JSONObject(data).also { zaltatoJson = it }
                }
            } else {
                // The response is closed here because the body is never read on this path. On
                // success, body.string() reads the body and closes it.
                response.close()
                message.trySend("Error getWidgetsData ${response.code}: ${response.message}")
                null
            }
        } catch (t: Exception) {
            message.trySend("${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    val api = ApiClient()

    /**
     * Stays within 0..1 and starts at 1. catalogOffset clamps drag updates to this range, and the
     * animator only runs toward 0 or 1.
     */
    private val _catalogFraction = MutableStateFlow(1f)
    val catalogFraction: StateFlow<Float> = _catalogFraction.asStateFlow()

    /**
     * The animator has no values until catalogOffsetEnd sets float values. Each frame's value is
     * then copied into the flow, which is why the cast to Float holds.
     */
    private val catalogAnimator = ValueAnimator().apply {
        addUpdateListener { _catalogFraction.value = it.animatedValue as Float }
    }

    val debug = MutableStateFlow(false)

    private val _news = MutableStateFlow(emptyArray<NewsItem>())
    val news: StateFlow<Array<NewsItem>> = _news.asStateFlow()

    private val _bank = MutableStateFlow(emptyArray<BankEntry>())
    val bank: StateFlow<Array<BankEntry>> = _bank.asStateFlow()

    private val _weather = MutableStateFlow<WeatherNow?>(null)
    val weather: StateFlow<WeatherNow?> = _weather.asStateFlow()

    /**
     * Sources that can be offered. MEGOGO is removed once its load fails.
     */
    val catalogs = MutableStateFlow<List<CatalogSource>>(arrayListOf(CatalogSource.ZALTATO, CatalogSource.MEGOGO))

    /**
     * Restored from preferences. The stored string must match a CatalogSource constant name, which
     * is what selectCatalog writes, or valueOf throws.
     */
    private val _selectedCatalog = MutableStateFlow(
        AppConfig.preferences.getString(SELECTED_CATALOG, null)
            ?.let { CatalogSource.valueOf(it) } ?: CatalogSource.ZALTATO
    )
    val selectedCatalog: StateFlow<CatalogSource> = _selectedCatalog.asStateFlow()

    private val _catalogLoad = MutableStateFlow(false)
    val catalogLoad: StateFlow<Boolean> = _catalogLoad.asStateFlow()

    val catalog = MutableStateFlow<List<CatalogItem>>(emptyList())

    /**
     * Loading of the restored source starts as soon as the model is constructed.
     */
    init {
        when (_selectedCatalog.value) {
            CatalogSource.ZALTATO  -> getZaltato()
            CatalogSource.MEGOGO -> getMegogo()
        }
    }

    private fun getZaltato() {
        getCatalogJob?.cancel()
        getCatalogJob = viewModelScope.launch {
            _catalogLoad.value = true
            withContext(Dispatchers.IO) {
                // Current epoch time in seconds, as an Int, passed to the EPG lookup.
                val time = (System.currentTimeMillis() / 1000).toInt()
                val arr = ArrayList<EpgItem>()
                // Only the current programme of each channel is taken
                Playlist.fullList.channelIds().forEach {
                    val items = Epg.getFromTime(it, time, 1)
                    // Channels with no entry for this time are skipped.
                    if (items.isNotEmpty()) arr.add(items[0])
                }
                // Only programmes with a positive genre id are kept. Genre and tag ids that
                // Playlist cannot resolve become empty TagValues. The t query holds the current
                // milliseconds, so every load asks for a different image URL.
                catalog.value = arr.filter { if (it.genre > 0) true else false }
                    .map { epg ->
                        CatalogItem(epg.channelId, epg.title, "https://cache.streamhost.example/screen/app_chart_${epg.channelId}.jpg?t=${System.currentTimeMillis()}",
                            CatalogItem.ZaltatoDetails(Playlist.getGenre(epg.genre)?.let { CatalogDataItem.TagValue(it.name, it.my) } ?: CatalogDataItem.TagValue(),
                                epg.tags.map { Playlist.getTag(it)?.let { t -> CatalogDataItem.TagValue(t.name, t.my) } ?:
                                CatalogDataItem.TagValue() }.toTypedArray(),
                                epg.year, epg.pg),
                            epg.text, CatalogSource.ZALTATO)
                    }
            }
            // If this job is cancelled by a newer selection, withContext throws and this line is
            // skipped. The newer job has already set the flag to true and clears it when it
            // finishes.
            _catalogLoad.value = false
        }
    }

    private fun getMegogo() {
        getCatalogJob?.cancel()
        getCatalogJob = viewModelScope.launch {
            _catalogLoad.value = true
            // Megogo items get an empty description. Category and genre ids are turned into
            // comma-separated names.
            when (val response = api.loadMegogoCatalog()) {
                is ApiResult.Success -> {
                    catalog.value = response.videos.map {
                        CatalogItem(it.id, it.title, it.image.big,
                            CatalogItem.MegogoDetails(it.year, it.age_limit, it.rating_imdb, it.country,
                                it.categories.map { id -> CategoryNames.categoryName(id) }.joinToString(", "),
                                it.genres.map { id -> CategoryNames.genreName(id) }.joinToString(", ")),
                                "",
                        CatalogSource.MEGOGO)
                    }
                }
                is ApiResult.Error -> {
                    message.trySend(response.error)
                    // Dropping MEGOGO keeps it from being offered again for the life of this
                    // model. selectedCatalog is left unchanged here.
                    catalogs.value = catalogs.value.filter { it != CatalogSource.MEGOGO }
                }
            }
            _catalogLoad.value = false
        }
    }

    /**
     * Each widget section is parsed in its own try, so a broken section clears only its own flow.
     * When getZaltatoData returns null, all three flows keep their current values.
     */
    fun getWidgets() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                getZaltatoData()?.let { data ->

                    try {
                        data.getJSONArray("news").let { arr ->
                            val news = ArrayList<NewsItem>()
                            for (i in 0 until arr.length()) {
                                arr.getJSONObject(i).let {
                                    // Each item is parsed separately, so one bad item is reported
                                    // and skipped while the rest are kept. A JSON null image
                                    // becomes an empty string.
                                    try {
                                        news.add(NewsItem(
                                            it.getString("title"),
                                            it.getString("desc"),
                                            if (it.isNull("image")) "" else it.getString("image"),
                                            it.getString("src"),
                                            it.getInt("date")
                                        ))
                                    } catch (t: Exception) {
                                        message.trySend("NEWS parse: ${t.message}\n$it")
                                    }
                                }
                            }
                            _news.value = news.toTypedArray()
                        }
                    } catch (t: Exception) {
                        // A missing or non-array "news" field empties the list.
                        message.trySend("NEWS parse: ${t.message}")
                        _news.value = emptyArray()
                    }

                    try {
                        data.getJSONObject("bank").let { arr ->
                            val bank = ArrayList<BankEntry>()
                            // The bank object is keyed by entry name, and each key becomes the
                            // first BankEntry field. There is no per-entry try, so one bad entry
                            // empties the whole bank list.
                            for (key in arr.keys()) {
                                arr.getJSONObject(key).let {
                                    bank.add(BankEntry(key, it.getString("to"), it.getDouble("price").toFloat(), it.getDouble("perc_24h").toFloat()))
                                }
                            }
                            _bank.value = bank.toTypedArray()
                        }
                    } catch (t: Exception) {
                        message.trySend("BANK parse: ${t.message}")
                        _bank.value = emptyArray()
                    }

                    try {
                        // The weather block has the same shape as the weather/now response, so
                        // both go through getWeatherNow.
                        _weather.value = getWeatherNow(data.getJSONObject("weather"))
                    } catch (t: Exception) {
                        message.trySend("WEATHER parse: ${t.message}")
                        _weather.value = null
                    }
                }
            }
        }
    }

    public override fun onCleared() {
        // Stops any running snap animation so its listener no longer writes to the flow. The
        // coroutines in viewModelScope are cancelled by the ViewModel itself.
        catalogAnimator.cancel()
        super.onCleared()
        Log.e("TEST", "CLEAR DashBoardModel")
    }

    /**
     * Fetched fresh on every call, with no cache. Any HTTP error, missing body or missing field is
     * reported through message and yields an empty list, never a partial one.
     */
    suspend fun requestForecast(): List<ForecastDay> = withContext(Dispatchers.IO) {
        try {
            val client = App.getHttpClient()
            val req = Request.Builder().apply {
                url("https://get.streamhost.example/weather/forecast${if (weatherCity < 0) "" else "?city_id=$weatherCity"}")
            }.build()
            val resp = client.newCall(req)
            val response = resp.execute()
            if (response.isSuccessful) {
                JSONArray(response.body!!.string()).let { arr ->
                    val arrayList = ArrayList<ForecastDay>(arr.length())
                    for (i in 0 until arr.length()) {
                        arr.getJSONObject(i).let {
                            it.getJSONObject("temp").let { temp ->
                                it.getJSONObject("weather").let { weather ->
                                    ForecastDay(it.getInt("dt"), ForecastDay.Temp(
                                        temp.getDouble("day").toFloat(),
                                        temp.getDouble("min").toFloat(),
                                        temp.getDouble("max").toFloat(),
                                        temp.getDouble("night").toFloat(),
                                        temp.getDouble("eve").toFloat(),
                                        temp.getDouble("morn").toFloat(),
                                        ), it.getInt("pressure"), it.getInt("humidity"),
                                        ForecastDay.Weather(weather.getString("main"), weather.getString("desc"), weather.getString("icon"))).also {
                                        arrayList.add(it)
                                    }
                                }
                            }
                        }
                    }
                    // Leaves withContext with the parsed days. Every failure path falls through to
                    // the empty list at the end.
                    return@withContext arrayList
                }
            } else {
                response.close()
                message.trySend("Error get Forecast ${response.code}: ${response.message}")
            }
        } catch (t: Exception) {
            message.trySend("Error get Forecast ${t.javaClass.simpleName}: ${t.message}")
        }
        return@withContext emptyList()
    }

    companion object {
        const val SELECTED_CATALOG = "dashboard_selected_catalog"
    }

    fun selectCatalog(catalog: CatalogSource) {
        // Selecting the current source again does nothing. Otherwise the old items are cleared
        // first, so they are not shown under the new source while it loads. The choice is then
        // persisted and the load is started before the selected flow changes.
        if (catalog != selectedCatalog.value) {
            this.catalog.value = emptyList()
            AppConfig.preferences.edit().putString(SELECTED_CATALOG, catalog.name).apply()
            when (catalog) {
                CatalogSource.ZALTATO  -> getZaltato()
                CatalogSource.MEGOGO -> getMegogo()
            }
            _selectedCatalog.value = catalog
        }
    }

    fun selectWeatherLocation(id: Int) {
        if (weatherCity != id) {
            // Clearing the weather first means nothing is shown for the old city while the new one
            // is fetched.
            _weather.value = null
            setWeatherCity(id)
            viewModelScope.launch {
                updateWeatherNow()
            }
        }
    }

    /**
     * Every listed object and field must be present. Otherwise JSONException propagates to the
     * caller, and both callers catch it.
     */
    @Throws(JSONException::class)
    private fun getWeatherNow(obj: JSONObject): WeatherNow {
        return with(obj) {
            WeatherNow(
                getJSONObject("place").let { WeatherNow.Place(it.getString("region"), it.getString("name")) },
                getJSONObject("wind").let { WeatherNow.Wind(it.getDouble("speed").toFloat(), it.getInt("deg"), it.getDouble("gust").toFloat()) },
                getJSONObject("sun").let { WeatherNow.Sun(it.getInt("sunrise"), it.getInt("sunset")) },
                getJSONObject("moon").let { WeatherNow.Moon(it.getInt("age"), it.getString("img")) },
                getJSONObject("weather").let { WeatherNow.Condition(it.getString("main"), it.getString("desc"),
                    it.getString("icon"), it.getInt("font_color")) },
                getJSONObject("main").let { WeatherNow.Main(it.getDouble("temp").toFloat(), it.getDouble("feels_like").toFloat(),
                    it.getInt("pressure"), it.getInt("humidity")) })
        }
    }

    private fun setWeatherCity(city: Int) {
        // The preference is written only when the id actually changes.
        if (weatherCity != city) {
            weatherCity = city
            AppConfig.preferences.edit().putInt("weather_city_id", city).apply()
        }
    }

    private suspend fun updateWeatherNow() {
        withContext(Dispatchers.IO) {
            try {
                val client = App.getHttpClient()
                val req = Request.Builder().apply {
                    url("https://get.streamhost.example/weather/now${if (weatherCity < 0) "" else "?city_id=$weatherCity"}")
                }.build()
                val resp = client.newCall(req)
                val response = resp.execute()
                // If this request fails, weather stays null, as cleared by selectWeatherLocation,
                // and only a message is sent.
                if (response.isSuccessful) {
                    _weather.value = getWeatherNow(JSONObject(response.body!!.string()))
                } else {
                    response.close()
                    message.trySend("Error update Weather ${response.code}: ${response.message}")
                }
            } catch (t: Exception) {
                message.trySend("Error update Weather ${t.javaClass.simpleName}: ${t.message}")
            }
        }
    }

    fun catalogOffset(amount: Float) {
        // Cancelling first lets a drag take over from a running snap animation. For example, 0.9
        // plus 0.3 is clamped to 1.0, and 0.2 minus 0.5 is clamped to 0.
        catalogAnimator.cancel()
        var value = _catalogFraction.value + amount
        if (value < 0f) value = 0f
        else if (value > 1f) value = 1f
        _catalogFraction.value = value
    }

    fun catalogOffsetEnd(amount: Int = 0) {
        catalogAnimator.cancel()
        // With amount 0 the target is chosen by position: below 0.7 it snaps to 0, otherwise to 1.
        // A non-zero amount chooses by sign: zero or less goes to 0, positive goes to 1. For
        // example, a fraction of 0.5 with amount 0 animates from 0.5 to 0.
        val end = if (amount == 0) (_catalogFraction.value < .7f) else (amount <= 0)
        // When the fraction already equals the target, no animation is started.
        if (_catalogFraction.value != if (end) 0f else 1f) {
            catalogAnimator.setFloatValues(_catalogFraction.value, if (end) 0f else 1f)
            catalogAnimator.start()
        }
    }

    /**
     * Creates models by reflection through a constructor that takes a single Channel. Any class
     * without such a constructor makes getConstructor throw NoSuchMethodException.
     */
    class ModelFactory(private val message: Channel<String>) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =  modelClass.getConstructor(Channel::class.java).newInstance(message)
    }
}
