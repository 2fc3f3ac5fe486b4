package ad

import androidx.lifecycle.MutableLiveData

/** The K3 main screen's navigation as the left root calls it: the screen asked for, and whether the player's list was asked for with it. */
object Navigator {
    enum class Screen { NONE, PLAYER }

    class State {
        /** The player was asked for from the left root's menu (its list opens with it). */
        var playerRequested = false
        val screen = MutableLiveData(Screen.NONE)
    }

    val state = State()

    fun apply(screen: Screen) {
        state.screen.value = screen
    }
}
