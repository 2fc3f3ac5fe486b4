package extendeddialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** What an [ExtendedDialogFragment] shows, and who hears its buttons. */
class ExtendedDialogArgs(val listener: DialogInterface.OnClickListener?, val content: CharSequence)

/** Holds the dialog's text and button listener across recreation. */
class ExtendedDialogModel : ViewModel() {
    var listener: DialogInterface.OnClickListener? = null
    val content = MutableLiveData<CharSequence>()
}

/** A message dialog with OK and Cancel, whose text and listener come from its model. */
open class ExtendedDialogFragment : DialogFragment() {
    val model: ExtendedDialogModel by viewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(model.content.value)
        .setPositiveButton(android.R.string.ok, model.listener)
        .setNegativeButton(android.R.string.cancel, model.listener)
        .create()
}
