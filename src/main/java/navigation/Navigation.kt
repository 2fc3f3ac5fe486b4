package navigation

import androidx.lifecycle.MutableLiveData

/** Requests to open a section of the right panel: the section's key and the page wanted in it. */
object Navigation {
    class Section {
        val request = MutableLiveData<Pair<Any?, Any?>?>()
    }

    val profile = Section()
}
