package leftroot

import android.content.DialogInterface
import tv.zaltato.android.internal.Playlist
import tv.zaltato.android.util.AppState
import tv.zaltato.android.util.AppState.ListAction

/** The delete-list dialog's OK: the custom list shown is deleted. */
object DeleteConfirmListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        Playlist.deleteCustomList()
        AppState.listAction.value = ListAction.NONE
    }
}
