package weather

import meteo.WeatherNow

/** The weather card's data: temperatures in ℃, the icon's and the moon's image URLs, sun times in epoch seconds. */
class Weather(
    val temperature: Float,
    val feelsLike: Float,
    val description: String,
    val icon: String,
    val textColor: Int?,
    val sun: WeatherNow.Sun?,
    val moon: WeatherNow.Moon
)
