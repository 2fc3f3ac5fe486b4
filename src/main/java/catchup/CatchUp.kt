package catchup

/** The catch-up screen: its sections, one per catalogue source of [tv.zaltato.android.ui.catchUp2.classes.CatalogDataItem.Type]. */
object CatchUp {
    enum class CatchUpType { ZALTATO_LIVE, ZALTATO_EPG, LEARN, MEGOGO }
}
