package servicespage

import android.view.View
import tv.zaltato.android.R
import tv.zaltato.cabinet.services.Packet
import tv.zaltato.cabinet.services.ServicesFragment
import tv.zaltato.cabinet.services.ServicesModel
import tv.zaltato.cabinet.services.ServicesSlider

/** The repository's packets into the model: the first one is selected, a failure is its error. */
fun servicesCollector(model: ServicesModel): suspend (Result<List<Packet>>) -> Unit = { result ->
    model.loadingState.value = false
    result.onSuccess { model.selectedPacketState.value = it.firstOrNull() }
        .onFailure { model.errorState.value = it as? Exception ?: Exception(it) }
}

/** The selected packet on the slider: its period lengths, and its days left. */
fun selectedPacketCollector(fragment: ServicesFragment): suspend (Packet?) -> Unit = { packet ->
    fragment.view?.findViewById<ServicesSlider>(R.id.slider)?.run {
        if (packet != null) durations = packet.durations
        packetDays = packet?.days ?: 0
    }
}

/** An error shows the error icon. */
fun errorCollector(fragment: ServicesFragment): suspend (Exception?) -> Unit = { error ->
    fragment.view?.findViewById<View>(R.id.errorIcon)?.let {
        if (error != null) ServicesFragment.setErrorIcon(fragment)
        it.visibility = if (error != null) View.VISIBLE else View.GONE
    }
}

/** The button waits while the services load. */
fun loadingCollector(fragment: ServicesFragment): suspend (Boolean) -> Unit = { loading ->
    fragment.view?.findViewById<View>(R.id.button)?.isEnabled = !loading
}

/** Clicks of the services page: the slider (0) takes the focus, the button (1) leaves the page. */
class ServicesClickListener(private val fragment: ServicesFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> view.requestFocus()
            else -> fragment.onExit()
        }
    }
}
