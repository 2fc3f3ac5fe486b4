package mainmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The activity's model of which screen is up: the main screen (channel list and player) or the
 * dashboard over it. The dashboard hands control back with [show] when it has slid away.
 */
class MainModel : ViewModel() {

    private val _mainShown = MutableLiveData(true)
    val mainShown: LiveData<Boolean> = _mainShown

    fun show() {
        _mainShown.value = true
    }
}
