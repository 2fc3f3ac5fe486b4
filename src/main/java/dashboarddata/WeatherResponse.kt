package dashboarddata

import kotlinx.serialization.Serializable

/** The weather server's current weather of a city; times in epoch seconds, wind direction in degrees. */
@Serializable
class WeatherResponse(
    val location: Location,
    val main: Main,
    val condition: Condition,
    val details: Details,
    val wind: Wind,
    val sun: Sun
) {
    @Serializable
    class Location(val city: String, val country: String)

    @Serializable
    class Main(val temp: Float, val feelsLike: Float, val humidity: Int, val pressure: Int)

    @Serializable
    class Details(val title: String, val items: List<String> = emptyList())

    @Serializable
    class Sun(val sunrise: Long, val sunset: Long)
}

@Serializable
class Condition(val id: Int, val description: String, val icon: String)

@Serializable
class Wind(val speed: Float, val degree: Int, val gust: Float = 0f)

/** A day of the weather server's forecast; date in epoch seconds. */
@Serializable
class DailyWeather(
    val date: Long,
    val temp: Temp,
    val humidity: Int,
    val pressure: Int,
    val condition: Condition,
    val wind: Wind
) {
    @Serializable
    class Temp(val day: Float, val min: Float, val max: Float, val evening: Float, val night: Float, val morning: Float)
}
