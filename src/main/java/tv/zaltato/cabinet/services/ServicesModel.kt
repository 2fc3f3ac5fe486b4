package tv.zaltato.cabinet.services

import androidx.lifecycle.ViewModel
import hm.servicesCollector
import ig.CancellableJob
import ig.Discount
import ig.Job
import lg.MutableLiveData
import to.ServicesRepository

class ServicesModel(
    private val repository: ServicesRepository,
) : ViewModel() {
    
    val selectedPacketState = MutableLiveData<Packet?>(null)
    val selectedPacket = selectedPacketState.asState()
    
    val loadingState = MutableLiveData(false)
    val loading = loadingState.asReadOnly()
    
    val errorState = MutableLiveData<Exception?>(null)
    val error = errorState.asReadOnly()
    
    var priceState: Job? = null
    var discountState: Discount? = null
    
    /**
     * The fragment completes this in onExit.
     */
    val events = CancellableJob()
    
    init {
        // Collection starts when the model is constructed, so services can arrive before any
        // fragment subscribes.
        repository.services.collectIn(this, servicesCollector(this))
    }
    
}
