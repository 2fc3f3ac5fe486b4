package meteo

/** One day of the weather forecast; date in epoch seconds. */
class ForecastDay(val date: Int, val temp: Temp, val pressure: Int, val humidity: Int, val weather: Weather) {
    class Temp(val day: Float, val min: Float, val max: Float, val night: Float, val evening: Float, val morning: Float)
    class Weather(val main: String, val description: String, val icon: String)
}
