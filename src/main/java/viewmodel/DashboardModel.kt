package viewmodel

import android.animation.ValueAnimator
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView.NO_POSITION
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import dashboarddata.RowItems
import services.CatalogMeta
import services.DashboardService
import tv.zaltato.android.R
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data

/** What a restored selection of the content rows does: UPDATE moves the focus to [RowSelection.position]. */
enum class FocusAction { NONE, UPDATE }

/** The content rows' selected position, and what to do with it. */
class RowSelection(var position: Int = NO_POSITION, var action: FocusAction = FocusAction.NONE)

/** The dashboard's data: the catalogue's content rows, the channel last watched, the messages and the backdrop's turn. */
class DashboardModel(application: Application, private val service: DashboardService) : AndroidViewModel(application) {
    /** The channel playing last (the main version's active channel), with its programme now. */
    val lastEpg = MutableStateFlow<Channel?>(null)

    /** The catalogue as the content rows' items. */
    val latestRowResponse = service.catalog.map { items -> RowItems(items.map(::CatalogMeta)) }

    /** The dashboard server's and catalogue's error messages. */
    val alertRequestOne = service.messages.receiveAsFlow()

    private val alerts = MutableLiveData<String>()

    /** Messages of this model: a catalogue that loaded empty. */
    val alertRequest: LiveData<String> = alerts

    private val trailerTurn = MutableStateFlow(0)

    /** The backdrop picture shown now, turning every 10 s. */
    val trailerIndex: StateFlow<Int> = trailerTurn.asStateFlow()

    private var trailerJob: Job? = null

    val selectedChannel = MutableStateFlow(RowSelection())

    init {
        service.loading.drop(1).filter { !it && service.catalog.value.isEmpty() }
            .onEach { alerts.value = getApplication<Application>().getString(R.string.dashboard_empty) }.launchIn(viewModelScope)
    }

    fun loadDashboardData() {
        updateLastEpg()
        service.load()
    }

    fun updateLastEpg() {
        lastEpg.value = Data.getInstance().activeChannel
    }

    /** Shows catalogue [index]. */
    fun selectCatalog(index: Int) = service.selectCatalog(index)

    /** Turns the backdrop over [count] pictures. */
    fun rotateTrailers(count: Int) {
        trailerJob?.cancel()
        trailerTurn.value = 0
        if (count > 1) trailerJob = viewModelScope.launch {
            while (true) {
                delay(10_000)
                trailerTurn.value = (trailerTurn.value + 1) % count
            }
        }
    }
}

/** The dashboard's layout: the content rows shown (state 0) or the widgets (1), [rowsVisibility] moving between them. */
class DashboardScreenModel : ViewModel() {
    private val progress = MutableStateFlow(0f)

    val rowsVisibility: StateFlow<Float> = progress.asStateFlow()

    var visibilityState = 0
        private set

    private val animator = ValueAnimator().apply {
        duration = 300
        addUpdateListener { progress.value = it.animatedValue as Float }
    }

    fun show(state: Int) {
        if (state == visibilityState) return
        visibilityState = state
        animator.cancel()
        animator.setFloatValues(progress.value, state.toFloat())
        animator.start()
    }
}
