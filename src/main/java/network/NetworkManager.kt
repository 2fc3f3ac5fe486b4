package network

import android.content.Context
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.OkHttpClient
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.NetworkManager as Connectivity

/** The Hilt generation's network state, handing on to the main version's NetworkManager. */
class NetworkManager @Inject constructor() : Connectivity.Observer {
    private val available = MutableStateFlow(Connectivity.getInstance().isAvailable)

    /** Whether a network is up: the current state, then each change. */
    val networkAvailable: StateFlow<Boolean> = available.asStateFlow()

    /** Whether a network is up now. */
    val isConnected: Boolean get() = available.value

    init {
        Connectivity.getInstance().registerObserver(AppSingleton.getAppContext(), this)
    }

    override fun onChangeNetwork(context: Context, mobile: Boolean, available: Boolean, changeIp: Boolean) {
        this.available.value = available
    }

    override fun onMobileRequestResult(result: Boolean) {}

    /** The app's HTTP client. */
    val client: OkHttpClient get() = AppSingleton.getHttpClient()

    /** Runs [call] (blocking): its JSON body read as [T], the server's error answer, or the failure. */
    inline fun <reified T> execute(call: Call): NetworkResult<T> = try {
        call.execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.isSuccessful) SuccessResult(Json { ignoreUnknownKeys = true }.decodeFromString<T>(body))
            else ErrorResult(response.code, body)
        }
    } catch (e: Exception) {
        FailureResult(e.message ?: e.toString())
    }
}
