package leftroot

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import kotlin.jvm.internal.Ref
import tv.zaltato.android.internal.Playlist
import tv.zaltato.android.util.AppState
import tv.zaltato.android.util.AppState.ListAction

/** The add-list dialog's OK: a custom list named [title], a copy of the list shown when [copy] is set. */
class AddListPositiveListener(private val title: Ref.ObjectRef<String>, private val copy: Ref.BooleanRef, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Playlist.addCustomList(title.element, copy.element)
        AppState.listAction.value = ListAction.NONE
    }
}

/** The list dialogs' Cancel: no list action is pending any more. */
object CancelListener {
    val addNegative = DialogInterface.OnClickListener { _, _ -> AppState.listAction.value = ListAction.NONE }
    val deleteNegative = addNegative
}

/** The list dialogs cancelled (back, a touch outside): no list action is pending any more. */
object DismissListener {
    val add = DialogInterface.OnCancelListener { AppState.listAction.value = ListAction.NONE }
    val delete = add
}

/** The add-list dialog's "copy" box sets [copy]. */
class CopyCheckedListener(private val copy: Ref.BooleanRef, private val kind: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        copy.element = isChecked
    }
}

/** The new list's name as typed: an empty name or one a list has already shows [error] and disables OK. */
class NameWatcher(private val title: Ref.ObjectRef<String>, private val edit: EditText, private val positive: Ref.ObjectRef<Button>, private val error: String) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        title.element = s.toString().trim()
        val valid = title.element.isNotEmpty() && Playlist.customLists?.find(title.element) == null
        edit.error = if (valid) null else error
        positive.element?.isEnabled = valid
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

/** Takes a click and does nothing with it (the row above the menu is only there to be focused). */
object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
