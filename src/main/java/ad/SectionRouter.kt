package ad

import androidx.lifecycle.MutableLiveData

/** The right panel's section: its name and an argument (`"profile"`, `"bill"`, `"services"`, `"devices"`), and the panel's close. */
object SectionRouter {
    enum class Event { NONE }

    class State {
        val section = MutableLiveData(Pair<String, Any?>("profile", null))
        val event = MutableLiveData<Event>()
    }

    val state = State()

    fun dispatch(event: Event) {
        state.event.value = event
    }
}
