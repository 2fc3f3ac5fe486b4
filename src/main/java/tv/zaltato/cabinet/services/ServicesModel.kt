/*
 * Holds the services screen's state as read-only StateFlows: the selected packet, the loading flag
 * and the last error. Construction starts collecting the repository's services flow in
 * viewModelScope, so that subscription ends when the model is cleared.
 */
package tv.zaltato.cabinet.services

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import servicespage.servicesCollector
import servicespage.Discount
import kotlinx.coroutines.CompletableDeferred as CancellableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow as MutableLiveData
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import cabinetapi.ServicesRepository

class ServicesModel(
    private val repository: ServicesRepository,
) : ViewModel() {
    
    /**
     * MutableLiveData is an import alias for MutableStateFlow here, so an equal value assigned
     * twice is not re-emitted to collectors.
     */
    val selectedPacketState = MutableLiveData<Packet?>(null)
    val selectedPacket = selectedPacketState.asStateFlow()
    
    val loadingState = MutableLiveData(false)
    val loading = loadingState.asStateFlow()
    
    val errorState = MutableLiveData<Exception?>(null)
    val error = errorState.asStateFlow()
    
    var priceState: Job? = null
    var discountState: Discount? = null
    
    val events = CancellableJob<Boolean>()
    
    init {
        repository.services.onEach(servicesCollector(this)).launchIn(viewModelScope)
    }
    
}
