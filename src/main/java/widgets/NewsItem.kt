package widgets

/** A news article of the dashboard's widget data; date in epoch seconds. */
class NewsItem(val headline: String, val summary: String, val image: String, val url: String, val date: Int)
