package content

import tv.zaltato.android.ui.catchUp2.classes.CatalogDataItem

/** One card of the dashboard's catalogue: a channel's current programme or a Megogo film. */
class CatalogItem(
    val id: Int,
    val title: String,
    val imageUrl: String,
    val details: Details,
    val text: String,
    val source: CatalogSource
) {
    sealed class Details

    class ZaltatoDetails(
        val genre: CatalogDataItem.TagValue,
        val tags: Array<CatalogDataItem.TagValue>,
        val year: Int,
        val pg: Int
    ) : Details()

    class MegogoDetails(
        val year: String,
        val ageLimit: Int,
        val ratingImdb: String,
        val country: String,
        val categories: String,
        val genres: String
    ) : Details()
}
