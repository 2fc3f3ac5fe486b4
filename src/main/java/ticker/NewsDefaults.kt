package ticker

import widgets.NewsItem

/** The news card's articles before any have come. */
object NewsDefaults {
    val EMPTY = emptyArray<NewsItem>()
}
