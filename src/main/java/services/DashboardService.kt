package services

import android.content.Context
import content.CatalogItem
import content.CatalogSource
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import metaitems.MetaIcon
import metaitems.MetaItem
import metaitems.UrlIcon
import metaitems.CheckMetaItem
import metaitems.ExpandableMetaItem
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.internal.EpgItem
import tv.zaltato.android.ui.compose.dashboard.DashBoardModel

/**
 * The dashboard's content. It hands on to the intermediate generation's dashboard model
 * ([DashBoardModel]): its catalogue (the channels' programmes now, or Megogo's films) and its
 * error messages.
 */
class DashboardService @Inject constructor() {
    val messages = Channel<String>(Channel.BUFFERED)

    private val model = DashBoardModel(messages)

    val catalog: StateFlow<List<CatalogItem>> get() = model.catalog

    /** The catalogue is loading. */
    val loading: StateFlow<Boolean> get() = model.catalogLoad

    /** Loads the dashboard server's widgets again. */
    fun load() = model.getWidgets()

    /** Shows catalogue [index] of [CatalogSource] (0 the channels' programmes, 1 Megogo); other indexes change nothing. */
    fun selectCatalog(index: Int) = CatalogSource.values().getOrNull(index)?.let(model::selectCatalog)
}

/** A catalogue card as a content row's item: a channel's programme now expands to its programmes from now on. */
class CatalogMeta(val item: CatalogItem) : ExpandableMetaItem, CheckMetaItem {
    override val checked = true

    override fun title(context: Context) = item.title

    override fun spannedTags(context: Context) = (item.details as? CatalogItem.ZaltatoDetails)?.genre?.name

    override suspend fun loadDescription(context: Context) = item.text

    override val icon: MetaIcon = UrlIcon(item.imageUrl)

    override fun id() = item.id.toLong()

    override fun load(delay: Long): Flow<List<MetaItem>>? = if (item.source != CatalogSource.ZALTATO) null else flow {
        delay(delay)
        emit(Epg.getFromTime(item.id, (System.currentTimeMillis() / 1000).toInt(), 2).map(::ProgramMeta))
    }

    override fun equals(other: Any?) = other is CatalogMeta && other.item.id == item.id && other.item.source == item.source

    override fun hashCode() = item.id
}

/** A channel's programme as a content row's item. */
class ProgramMeta(val epg: EpgItem) : CheckMetaItem {
    override val checked = true

    override fun title(context: Context) = epg.title

    override fun spannedTags(context: Context): CharSequence? = null

    override suspend fun loadDescription(context: Context) = epg.text

    override val icon: MetaIcon? = null
}
