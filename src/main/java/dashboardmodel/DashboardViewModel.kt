/*
 * Adapts the compose dashboard model to the older screen by building the inner DashBoardModel in a
 * private ViewModelStore and passing it the channel it writes messages into. Its flows become
 * LiveData for the cards and mapped flows for the catalogue view. Each LiveData is fed by a
 * collector launched in viewModelScope, so the collectors stop when this model is cleared.
 */
package dashboardmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import bank.BankData
import content.CatalogItem
import content.CatalogSource
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import tv.zaltato.android.ui.catchUp2.classes.CatalogDataItem
import tv.zaltato.android.ui.compose.dashboard.DashBoardModel
import weather.Weather
import widgets.NewsItem

/**
 * The dashboard screen's model over [DashBoardModel]: its widgets as the cards' data, its
 * catalogue as the catalogue view's items, its messages, and whether Megogo is offered. The
 * catalogue index is that of [CatalogSource] (0 the channels' programmes, 1 Megogo).
 */
class DashboardViewModel : ViewModel() {

    /**
     * Buffered, so messages the inner model sends before anyone collects wait in the buffer and do
     * not suspend the sender until it fills.
     */
    private val messages = Channel<String>(Channel.BUFFERED)

    // The inner model lives in a store of its own, cleared with this model.
    private val store = ViewModelStore()

    private val model = ViewModelProvider(store, DashBoardModel.ModelFactory(messages))[DashBoardModel::class.java]

    /**
     * receiveAsFlow hands each message to one collector only, so two collectors would split the
     * messages between them.
     */
    val message: Flow<String> = messages.receiveAsFlow()

    /**
     * filterNotNull skips null weather, so the LiveData keeps its last value or stays unset.
     */
    val weather: LiveData<Weather> = MutableLiveData<Weather>().also { live ->
        model.weather.filterNotNull().onEach { now ->
            live.value = Weather(now.main.temperature, now.main.feelsLike, now.condition.description,
                now.condition.icon, now.condition.fontColor, now.sun, now.moon)
        }.launchIn(viewModelScope)
    }

    val bank: LiveData<BankData> = MutableLiveData<BankData>().also { live ->
        model.bank.onEach { live.value = BankData(it) }.launchIn(viewModelScope)
    }

    val news: LiveData<Array<NewsItem>> = MutableLiveData<Array<NewsItem>>().also { live ->
        model.news.onEach { live.value = it }.launchIn(viewModelScope)
    }

    val catalogItems: Flow<Array<CatalogDataItem>> = model.catalog.map { items ->
        items.map(::toDataItem).toTypedArray()
    }

    /**
     * Emits only when Megogo's presence flips, not on every new catalogue list.
     */
    val megogoEnabled: Flow<Boolean> = model.catalogs.map { CatalogSource.MEGOGO in it }.distinctUntilChanged()

    init {
        // Runs after the properties above, so their collectors are already launched when the
        // widgets are requested.
        model.getWidgets()
    }

    fun selectCatalogIndex(index: Int) {
        // An out-of-range index does nothing: 1 selects MEGOGO, while 2 or -1 gives null.
        CatalogSource.values().getOrNull(index)?.let { model.selectCatalog(it) }
    }

    override fun onCleared() {
        // Clearing the store also clears the inner model.
        store.clear()
        super.onCleared()
    }

    /**
     * For Megogo, a year that is not a number becomes 0 ("2019" gives 2019, "abc" gives 0), and
     * the genres string becomes a single tag with no others.
     */
    private fun toDataItem(item: CatalogItem): CatalogDataItem = when (val details = item.details) {
        // A channel's current programme: its icon is the channel's logo.
        is CatalogItem.ZaltatoDetails -> CatalogDataItem(item.id.toLong(), CatalogDataItem.Type.ZALTATO_EPG, item.title,
            CatalogDataItem.Tags(details.genre, details.tags, details.year, details.pg), item.text, 0, item.id, item.imageUrl)
        is CatalogItem.MegogoDetails -> CatalogDataItem(item.id.toLong(), CatalogDataItem.Type.MEGOGO, item.title,
            CatalogDataItem.Tags(CatalogDataItem.TagValue(details.genres), emptyArray(), details.year.toIntOrNull() ?: 0, details.ageLimit),
            item.text, 0, 0, item.imageUrl)
    }
}
