package ui

import android.text.Editable
import android.text.TextWatcher
import tv.zaltato.channel_list.add_list.AddCustomListDialog

/** A dialog's text field: in case 4 (the add-list dialog) the text typed is the new list's name. */
class TextChangeWatcher(private val dialog: AddCustomListDialog, private val case: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (case == 4) dialog.viewModel.listState.value = s?.toString().orEmpty()
    }
}
