package tv.zaltato.android.ui.right.profile

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A step of the profile model run in its scope, once: [run] starts it. [addKey] adds a named value. */
class ProfileTask(private val model: ProfileModel, private val block: suspend ProfileTask.() -> Unit) : Runnable {
    val keys = LinkedHashMap<String, String>()
    private var job: Job? = null

    fun addKey(key: String, value: String) = apply { keys[key] = value }

    override fun run() {
        if (job == null) job = model.viewModelScope.launch { block() }
    }
}

/** What runs after a profile call of [model]. */
class GetCallback(val model: ProfileModel, private val block: () -> Unit) : () -> Unit {
    override fun invoke() = block()
}

/** A profile field to read ([request]), then [callback], then the form's [block]. */
class GetTransition(val request: ProfileModel.UserRequest, val callback: GetCallback, val animate: Boolean, val block: () -> Unit)
