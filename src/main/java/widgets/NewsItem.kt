package widgets

/** A news article of the dashboard's widget data; date in epoch seconds. */
class NewsItem(val title: String, val description: String, val image: String, val source: String, val date: Int)
