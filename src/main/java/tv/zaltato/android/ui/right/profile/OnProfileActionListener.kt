package tv.zaltato.android.ui.right.profile

import android.view.View
import androidx.fragment.app.Fragment

/** Who handles the profile tabs' actions (each with an id of the action and the tab's page). */
interface OnProfileActionListener {
    fun onActionClick(id: String, view: View, page: Int)
    fun onIpChecked(id: String, checked: Boolean, page: Int)
    fun onEndIconClick(id: String, view: View, page: Int)
}

/** This fragment (a form's host) or its nearest parent fragment, or else the activity, that is a [T]. */
inline fun <reified T> Fragment.findParentListener(): T? =
    generateSequence(this) { it.parentFragment }.firstOrNull { it is T } as T? ?: activity as? T

/** A form that picks a date into a field. */
interface BirthdayFormLayout<T> {
    fun showPicker(view: android.widget.EditText)
}
