package base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The data of a right-panel form: [getData] loads it (true when it could be read), [ready] tells the
 * form, [error] carries the messages the form shows.
 */
abstract class BaseModel : ViewModel() {
    val error = MutableLiveData<String>()

    val ready = MutableLiveData(false)

    /** Called when a change the user made is stored. */
    var onSave: (() -> Unit)? = null

    abstract suspend fun getData(): Boolean

    /** After each load; [first] on the first one. */
    open fun onReady(first: Boolean) {}

    /** A row card of the form was checked or unchecked. */
    open fun onSelectRowCard(id: Long, value: Boolean) {}
}
