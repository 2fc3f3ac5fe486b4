package tv.zaltato.android.ui.right.profile

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.lifecycle.LiveData

/** The value now held. */
fun <T> LiveData<T>.result() = value

/** A profile value changed: the page (or card) that shows it is drawn again. */
fun Any?.getCardData(view: View?) {
    view?.invalidate()
}

fun Any?.getTextData(view: View?, model: Any) = getCardData(view)
fun Any?.getChoiceData(view: View?) = getCardData(view)
fun Any?.getStateData(view: View?) = getCardData(view)
fun Any?.setTextData(view: View?, model: Any) = getCardData(view)

/** The error (a text) under the page's first input. */
fun Any?.setTextError(view: View?) {
    ((view as? ViewGroup)?.children?.firstOrNull { it is ProfileInputLayout } as? ProfileInputLayout)?.error = this as? String
}

/** The profile was read at [updated] (ms): the pages show it again. */
fun ProfileLayout.onData(updated: Long, profile: String?) {
    if (updated > 0) viewPager.children.forEach { it.invalidate() }
}
