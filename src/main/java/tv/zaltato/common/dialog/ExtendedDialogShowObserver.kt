/*
 * Copies an extended dialog's arguments, its listener and its content, into the dialog fragment's
 * model when the observed lifecycle reaches ON_CREATE. All other lifecycle callbacks are no-ops.
 */
package tv.zaltato.common.dialog

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.DefaultLifecycleObserver

import extendeddialog.ExtendedDialogArgs
import extendeddialog.ExtendedDialogFragment

class ExtendedDialogShowObserver(val owner: ExtendedDialogFragment, val state: ExtendedDialogArgs): DefaultLifecycleObserver {

    override fun onPause(lifecycleOwner: LifecycleOwner) = Unit

    override fun onDestroy(lifecycleOwner: LifecycleOwner) = Unit

    // Hands the arguments to the dialog's model once, then stops observing
    override fun onCreate(lifecycleOwner: LifecycleOwner) {
        owner.model.listener = state.listener

        owner.model.content.value = state.content

        // Removal targets the fragment's lifecycle, so the observer detaches only if it was
        // registered on that same lifecycle.
        owner.lifecycle.removeObserver(this)
    }

    override fun onStart(lifecycleOwner: LifecycleOwner) = Unit

    override fun onStop(lifecycleOwner: LifecycleOwner) = Unit

    override fun onResume(lifecycleOwner: LifecycleOwner) = Unit

}
