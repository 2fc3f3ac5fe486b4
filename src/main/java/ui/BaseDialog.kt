package ui

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import tv.zaltato.android.R
import tv.zaltato.android.data.Data

/**
 * The channel list's dialogs' base: a dialog over [layout], its texts ([tr]), the keyboard of its
 * fields and the way to the lists ([wireframe]). [kind] is the dialog's number (0 add, 1 edit).
 */
open class BaseDialog(@LayoutRes layout: Int, val kind: Int) : DialogFragment(layout) {

    val wireframe by lazy { Wireframe(this) }

    fun tr(@StringRes text: Int): String = getString(text)

    fun showKeyboard(view: View) {
        view.requestFocus()
        inputMethods(view).showSoftInput(view, 0)
    }

    fun closeKeyboard(view: View) {
        inputMethods(view).hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun inputMethods(view: View) = view.context.getSystemService(InputMethodManager::class.java)

    companion object {
        val EDIT_TO_MY_LISTS = R.string.edit_to_my_lists
        val SHOW_TO_MY_LISTS = R.string.show_to_my_lists
    }
}

/** The dialogs' way back to the lists: it closes the dialog over the list chosen. */
class Wireframe(private val dialog: DialogFragment) {

    /** The user's favourites are the main version's list type 0. */
    fun favoritesList() {
        Data.getInstance().setListTypeHandled(0)
        dialog.dismiss()
    }

    /** The main version holds no athletes list; the dialog closes over the list shown. */
    fun athletesList() {
        dialog.dismiss()
    }
}
