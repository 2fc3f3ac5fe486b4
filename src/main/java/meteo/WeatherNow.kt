package meteo

/** The current weather of the dashboard's city. Times in epoch seconds, wind direction in degrees. */
class WeatherNow(
    val place: Place,
    val wind: Wind,
    val sun: Sun,
    val moon: Moon,
    val condition: Condition,
    val main: Main
) {
    class Place(val region: String, val name: String)
    class Wind(val speed: Float, val deg: Int, val gust: Float)
    class Sun(val sunrise: Int, val sunset: Int)
    class Moon(val age: Int, val image: String)
    class Condition(val main: String, val description: String, val icon: String, val fontColor: Int)
    class Main(val temperature: Float, val feelsLike: Float, val pressure: Int, val humidity: Int)
}
