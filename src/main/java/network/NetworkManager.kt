package network

import android.content.Context
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.NetworkManager as Connectivity

/** The Hilt generation's network state, handing on to the main version's NetworkManager. */
class NetworkManager @Inject constructor() : Connectivity.Observer {
    private val available = MutableStateFlow(Connectivity.getInstance().isAvailable)

    /** Whether a network is up: the current state, then each change. */
    val networkAvailable: StateFlow<Boolean> = available.asStateFlow()

    init {
        Connectivity.getInstance().registerObserver(AppSingleton.getAppContext(), this)
    }

    override fun onChangeNetwork(context: Context, mobile: Boolean, available: Boolean, changeIp: Boolean) {
        this.available.value = available
    }

    override fun onMobileRequestResult(result: Boolean) {}
}
