package composedialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** What a [ComposeDialogFragment] shows (set into its compose view), and who hears it close. */
class ComposeDialogArgs(val listener: DialogInterface.OnDismissListener?, val content: (ComposeView) -> Unit)

/** Holds the dialog's content and dismiss listener across recreation. */
class ComposeDialogModel : ViewModel() {
    var listener: DialogInterface.OnDismissListener? = null
    val content = MutableLiveData<(ComposeView) -> Unit>()
}

/** A dialog over a compose view, whose content comes from its model. */
open class ComposeDialogFragment : DialogFragment() {
    val model: ComposeDialogModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).also { view -> model.content.value?.invoke(view) }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        model.listener?.onDismiss(dialog)
    }
}
