/*
 * Holds the read-only weather values the adapter formats: a forecast day with its temperature
 * range, humidity, pressure, condition and wind, and the current weather with its sun times and
 * detail lines.
 */
package weather

/** The dashboard's weather widgets: a forecast day and the current weather. */
class DailyWeatherItem(
    val date: Int,
    val temperature: TemperatureRange,
    val humidity: Int,
    val pressure: Int,
    val condition: WeatherCondition,
    val wind: WindInfo
)

class CurrentWeatherItem(
    val temp: Float,
    val feelsLike: Float,
    val title: String,
    val windSpeed: Float,
    val windDegree: Int,
    val sunrise: Long,
    val sunset: Long,
    val details: List<String>,
    val condition: WeatherCondition,
    val humidity: Int,
    val pressure: Int
)

/**
 * Of these six values, the adapter shows only min and max.
 */
class TemperatureRange(val day: Float, val min: Float, val max: Float, val evening: Float, val night: Float, val morning: Float)

class WeatherCondition(val id: Int, val description: String, val icon: String)

class WindInfo(val gust: Float, val speed: Float, val degree: Int)
