package actions

import androidx.lifecycle.MutableLiveData

/**
 * What the app was asked to do from outside (a link): the place to open and its value, e.g. a
 * promo code for the bill form, which clears the value once it has used it.
 */
object ActionCenter {
    class State {
        val action = MutableLiveData<Pair<String, Any?>>()
    }

    val state = State()
}
